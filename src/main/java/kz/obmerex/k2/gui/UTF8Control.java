/*
 * Changes only how bundle files are read: each bundle is loaded from the requesting class loader's
 * .properties resource through a UTF-8 reader, while lookup, caching and locale fallback stay with
 * ResourceBundle.Control.
 */
package kz.obmerex.k2.gui;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Reads a bundle's .properties file as UTF-8, through the class loader that asks for the bundle.
 */
public class UTF8Control extends ResourceBundle.Control {

    @Override
    public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader,
            boolean reload) throws IOException {
        // For base name messages and locale ru this gives messages_ru.properties; dots in the base
        // name become slashes.
        String resourceName = toResourceName(toBundleName(baseName, locale), "properties");
        InputStream stream = loader.getResourceAsStream(resourceName);
        // Null tells ResourceBundle this candidate is absent, so it moves on to the next candidate
        // locale.
        if (stream == null) {
            return null;
        }
        // The PropertyResourceBundle constructor reads every entry at once, so the reader can be
        // closed right after.
        try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            return new PropertyResourceBundle(reader);
        }
    }
}
