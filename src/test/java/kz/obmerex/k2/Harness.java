package kz.obmerex.k2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.json.JSONObject;

import kz.gov.pki.osgi.layer.api.ModuleService;
import kz.gov.pki.provider.utils.KeyStoreUtil;
import standin.HostLauncher;
import standin.OriginServer;

/**
 * The module as its host runs it, once for all tests: the packaged bundle started in the host
 * stand-in under a temporary user.home, an origin stand-in, key files made by keytool, and the
 * dialogs answered in turn as a user would answer them.
 */
final class Harness {
    static final String PASSWORD = "123456";
    static final Path ROOT;
    static final Path SITE;
    static final OriginServer ORIGIN;
    static final ModuleService MODULE;
    static final Step FROM_DISK = click("Выбор сертификата", "Выбрать ключ на диске");
    static final List<String> MESSAGES = new ArrayList<>();

    static {
        try {
            ROOT = Files.createTempDirectory("k2it");
            System.setProperty("user.home", ROOT.resolve("home").toString());
            System.setProperty(KeyStoreUtil.TOKENS_DIR_PROPERTY, ROOT.resolve("tokens").toString());
            SITE = ROOT.resolve("site");
            // At the address that the default allow_adresses setting lets the module reach.
            ORIGIN = new OriginServer(8000, SITE);
            MODULE = new HostLauncher(new File(System.getProperty("bundle.jar"))).getModule();
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private Harness() {
    }

    /** One dialog, by its title (null: the file chooser), and what the user does in it. */
    record Step(String title, Consumer<Window> action) {
    }

    /** Passes the request to the module as the host does, answering its dialogs with the steps. */
    static JSONObject process(String request, Step... steps) throws Exception {
        return processFrom(ORIGIN.getAddress(), request, steps);
    }

    /** The same, for a request of a page at that origin. */
    static JSONObject processFrom(String origin, String request, Step... steps) throws Exception {
        FutureTask<String> task = new FutureTask<>(() -> MODULE.process(request,
                new JSONObject().put("origin", origin).toString()));
        new Thread(task).start();
        for (Step step : steps) {
            Window window = waitFor(step);
            SwingUtilities.invokeAndWait(() -> step.action.accept(window));
            for (int i = 0; i < 100 && window.isShowing(); i++) {
                Thread.sleep(50);
            }
        }
        return new JSONObject(task.get(60, TimeUnit.SECONDS));
    }

    private static Window waitFor(Step step) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            for (Window window : Window.getWindows()) {
                if (window.isShowing() && window instanceof Dialog && (step.title == null
                        ? find(window, JFileChooser.class, c -> true) != null
                        : step.title.equals(((Dialog) window).getTitle()))) {
                    return window;
                }
            }
            Thread.sleep(50);
        }
        return fail("no dialog " + step.title);
    }

    static Step click(String title, String buttonText) {
        return new Step(title, w -> find(w, AbstractButton.class, b -> b.getText().contains(buttonText)).doClick());
    }

    static Step choose(Path file) {
        return new Step(null, w -> {
            JFileChooser chooser = find(w, JFileChooser.class, c -> true);
            chooser.setSelectedFile(file.toFile());
            chooser.approveSelection();
        });
    }

    static Step password(String password) {
        return new Step("Введите пароль", w -> {
            find(w, JPasswordField.class, f -> true).setText(password);
            find(w, AbstractButton.class, b -> b.getText().equals("ОК")).doClick();
        });
    }

    /** Reads the message of a message dialog (its title says which kind) and closes it. */
    static Step message(String title) {
        return new Step(title, w -> {
            MESSAGES.add(find(w, JLabel.class, l -> true).getText());
            find(w, AbstractButton.class, b -> b.getText().equals("Закрыть")).doClick();
        });
    }

    static Step closeWindow(String title) {
        return new Step(title, w -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)));
    }

    static <T extends Component> T find(Component component, Class<T> type, java.util.function.Predicate<T> test) {
        if (type.isInstance(component) && test.test(type.cast(component))) {
            return type.cast(component);
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                T found = find(child, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A key file with one key per alias, made by keytool; extra options go to each key. */
    static Path keyFile(String name, String[] aliases, String... extra) throws Exception {
        Path file = ROOT.resolve("keys").resolve(name + ".p12");
        Files.createDirectories(file.getParent());
        for (String alias : aliases) {
            List<String> command = new ArrayList<>(List.of(
                    System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", file.toString(),
                    "-storetype", "PKCS12", "-storepass", PASSWORD, "-alias", alias, "-keyalg", "RSA",
                    "-dname", "CN=User " + alias + ", SERIALNUMBER=IIN123456789012, O=Test LLP, OU=BIN123456789021",
                    "-ext", "KeyUsage=digitalSignature,nonRepudiation,keyEncipherment"));
            command.addAll(List.of(extra));
            assertTrue(new ProcessBuilder(command).inheritIO().start().waitFor() == 0, "keytool failed");
        }
        return file;
    }

    /** The answer's error code, and the message of the last message dialog. */
    static void assertError(String errorCode, String message, JSONObject answer) {
        assertEquals(errorCode, answer.getString("errorCode"));
        assertEquals(message, MESSAGES.get(MESSAGES.size() - 1));
    }

    static String subject(byte[] certificate) throws Exception {
        return ((X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(certificate))).getSubjectX500Principal().getName();
    }

    /** The file of that name in the site's folder, with that content. */
    static Path siteFile(String name, byte[] content) throws IOException {
        Path file = SITE.resolve(name);
        Files.createDirectories(file.getParent());
        return Files.write(file, content);
    }

    /** The name (post-N) under which the origin saved the upload that the answer reports. */
    static String saved(JSONObject answer) {
        Matcher matcher = Pattern.compile("^saved (post-\\d+)").matcher(answer.getString("result"));
        assertTrue(matcher.find(), answer.toString());
        return matcher.group(1);
    }

    static Properties fields(String saved) throws IOException {
        Properties fields = new Properties();
        try (Reader in = Files.newBufferedReader(SITE.resolve(saved + ".properties"), StandardCharsets.UTF_8)) {
            fields.load(in);
        }
        return fields;
    }

    static Map<String, byte[]> zip(String saved) throws IOException {
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(
                new ByteArrayInputStream(Files.readAllBytes(SITE.resolve(saved + ".zip"))))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                entries.put(entry.getName(), in.readAllBytes());
            }
        }
        return entries;
    }
}
