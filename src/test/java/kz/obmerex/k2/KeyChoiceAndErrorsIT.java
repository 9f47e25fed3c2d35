/*
 * Tests how the module picks the user's key and which error code and message each failure gives.
 * Keys come from a file, from the recent list, from one of several aliases in a container, or from
 * a token slot. Token slots are PKCS12 files copied under the tokens folder that Harness set
 * through KeyStoreUtil.TOKENS_DIR_PROPERTY. Every failure case ends with message("Ошибка") and is
 * checked by assertError against the last message Harness recorded.
 */
package kz.obmerex.k2;

import static kz.obmerex.k2.Harness.FROM_DISK;
import static kz.obmerex.k2.Harness.ORIGIN;
import static kz.obmerex.k2.Harness.PASSWORD;
import static kz.obmerex.k2.Harness.ROOT;
import static kz.obmerex.k2.Harness.assertError;
import static kz.obmerex.k2.Harness.choose;
import static kz.obmerex.k2.Harness.click;
import static kz.obmerex.k2.Harness.closeWindow;
import static kz.obmerex.k2.Harness.find;
import static kz.obmerex.k2.Harness.keyFile;
import static kz.obmerex.k2.Harness.message;
import static kz.obmerex.k2.Harness.password;
import static kz.obmerex.k2.Harness.process;
import static kz.obmerex.k2.Harness.saved;
import static kz.obmerex.k2.Harness.subject;
import static kz.obmerex.k2.Harness.zip;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JMenuItem;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** How the user's key is chosen, and the errors that the jobs answer with. */
class KeyChoiceAndErrorsIT {
    /**
     * A login request whose only varying part is the upload path, filled in by String.format.
     */
    private static final String LOGIN = "{\"type\":\"login\",\"sessionId\":\"s\",\"uploadURL\":\"%s\",\"coockie\":\"\"}";
    private static Path key;

    @BeforeAll
    static void key() throws Exception {
        key = keyFile("errors", new String[] {"e"});
    }

    /**
     * The subject of the certificate uploaded as file_3, which shows which key signed.
     */
    private static String certificateHolder(JSONObject answer) throws Exception {
        return subject(zip(saved(answer)).get("file_3"));
    }

    /** Puts the key file into a slot of that token store, as a plugged-in token. */
    private static Path tokenSlot(String store, String slot, Path keyFile) throws Exception {
        // store is a folder under ROOT/tokens and slot a file in it. Files.copy fails when the
        // slot already exists, so each test uses its own store and slot names.
        Path file = ROOT.resolve("tokens").resolve(store).resolve(slot);
        Files.createDirectories(file.getParent());
        return Files.copy(keyFile, file);
    }

    @Test
    void recentCertificateSignsWithItsPasswordAndCanBeRemoved() throws Exception {
        Path recent = keyFile("recent", new String[] {"r"});
        // The first login, from disk, is what makes the key appear among the recent certificates,
        // so the second login can click it by its holder name.
        process(String.format(LOGIN, "up"), FROM_DISK, choose(recent), password(PASSWORD));
        JSONObject answer = process(String.format(LOGIN, "up"), click("Выбор сертификата", "User r"),
                password(PASSWORD));
        assertTrue(certificateHolder(answer).contains("User r"));

        Harness.Step remove = new Harness.Step("Выбор сертификата", w -> {
            AbstractButton button = find(w, AbstractButton.class, b -> b.getText().contains("User r"));
            // The recent key's button is drawn opaque, with an orange background.
            assertTrue(button.isOpaque());
            assertEquals(Color.ORANGE, button.getBackground());
            // A press at (5, 5) with the popup-trigger flag set is what opens the button's context
            // menu.
            button.dispatchEvent(new MouseEvent(button, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, true));
            // The popup can sit in its own window, so every window is searched for a showing menu
            // item.
            for (Window window : Window.getWindows()) {
                JMenuItem item = find(window, JMenuItem.class, i -> i.isShowing());
                if (item != null) {
                    item.doClick();
                }
            }
            // After removal the button is gone. Closing the dialog then makes the job answer
            // CANCEL.
            assertNull(find(w, AbstractButton.class, b -> b.getText().contains("User r")));
            closeWindow(null).action().accept(w);
        });
        assertError("CANCEL", "Операция отменена", process(String.format(LOGIN, "up"), remove, message("Ошибка")));
    }

    @Test
    void oneOfSeveralKeysInAContainerIsChosen() throws Exception {
        Path several = keyFile("several", new String[] {"b", "c"});
        // Two aliases in one file bring up a key choice dialog after the password.
        JSONObject answer = process(String.format(LOGIN, "up"), FROM_DISK, choose(several), password(PASSWORD),
                click("Выбор ключа", "User c"));
        assertTrue(certificateHolder(answer).contains("User c"));
    }

    @Test
    void tokenSlotOpensLikeAKeyFile() throws Exception {
        // The store folder's slot is offered through its button in the certificate dialog, then
        // opened with the key file's password.
        tokenSlot("AKKaztokenStore", "slot1.p12", keyFile("token", new String[] {"t"}));
        JSONObject answer = process(String.format(LOGIN, "up"), click("Выбор сертификата", "Казтокен"),
                password(PASSWORD));
        assertTrue(certificateHolder(answer).contains("User t"));
    }

    @Test
    void tokenWithoutSlotsAnswersSelectCertError() throws Exception {
        Path slot = tokenSlot("AKJaCartaStore", "slot1.p12", keyFile("unplugged", new String[] {"u"}));
        Harness.Step unplug = new Harness.Step("Выбор сертификата", w -> {
            // The slot file is deleted while the dialog is open, so the token has no slot when its
            // button is clicked.
            assertTrue(slot.toFile().delete());
            click("Выбор сертификата", "JaCarta").action().accept(w);
        });
        assertError("SELECT_CERT_ERROR", "Ошибка при выборе сертификата",
                process(String.format(LOGIN, "up"), unplug, message("Ошибка")));
    }

    @Test
    void wrongPasswordAnswersWrongPassword() throws Exception {
        // A wrong password shows the error dialog rather than asking again.
        assertError("WRONG_PASSWORD", "Неверный пароль", process(String.format(LOGIN, "up"), FROM_DISK,
                choose(key), password("wrong"), message("Ошибка")));
    }

    @Test
    void dismissedDialogAnswersCancel() throws Exception {
        // Dismissing a dialog answers CANCEL at each of three points: the key source, the key
        // choice and the container choice.
        assertError("CANCEL", "Операция отменена",
                process(String.format(LOGIN, "up"), closeWindow("Выбор сертификата"), message("Ошибка")));
        assertError("CANCEL", "Операция отменена", process(String.format(LOGIN, "up"), FROM_DISK,
                choose(keyFile("twoKeys", new String[] {"f", "g"})), password(PASSWORD),
                closeWindow("Выбор ключа"), message("Ошибка")));
        Path token = keyFile("twoSlots", new String[] {"s"});
        // The same key copied into two slots of one store makes the module ask which container to
        // use.
        tokenSlot("AKEToken72KStore", "slot1.p12", token);
        tokenSlot("AKEToken72KStore", "slot2.p12", token);
        assertError("CANCEL", "Операция отменена", process(String.format(LOGIN, "up"),
                click("Выбор сертификата", "eToken 72K"), closeWindow("Выбор контейнера"), message("Ошибка")));
    }

    @Test
    void fileOverMaxFileSizeIsRefused() throws Exception {
        Path big = ROOT.resolve("big.pdf");
        try (RandomAccessFile file = new RandomAccessFile(big.toFile(), "rw")) {
            // One byte over the default max_file_size of 20, taken as 20 * 1048576 bytes.
            // setLength sizes the file without writing any data.
            file.setLength(20 * 1048576L + 1);
        }
        assertError("MAX_FILE_SIZE_EXCEEDED", "Превышен допустимый размер файла",
                process("{\"type\":\"file\",\"userName\":\"u\",\"uploadURL\":\"up\"}", choose(big), message("Ошибка")));
    }

    @Test
    void serverAnsweringAnErrorOrFailingAnswersThatError() throws Exception {
        // An extra context on the origin's HTTP server: /reject replies 200 with the body error:
        // IIN_ABSENCE, which the module answers as that error code.
        ORIGIN.getServer().createContext("/reject", exchange -> {
            byte[] body = "error: IIN_ABSENCE".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        assertError("IIN_ABSENCE", "В сертификате нет ИИН", process(String.format(LOGIN, "reject"), FROM_DISK,
                choose(key), password(PASSWORD), message("Ошибка")));
        ORIGIN.getServer().createContext("/fail", exchange -> {
            // A length of -1 sends the 500 status with no body.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        assertError("UPLOAD_FILE_EXCEPTION", "Ошибка при отправке файла на сервер", process(String.format(LOGIN,
                "fail"), FROM_DISK, choose(key), password(PASSWORD), message("Ошибка")));
    }

    @Test
    void failedDownloadAnswersDownloadFileException() throws Exception {
        // none.pdf is not on the site, so the download fails and no dialog opens except the error
        // message.
        assertError("DOWNLOAD_FILE_EXCEPTION", "Ошибка при загрузке файла с сервера",
                process("{\"type\":\"file\",\"userName\":\"u\",\"uploadURL\":\"up\",\"downloadURL\":\"none.pdf\"}",
                        message("Ошибка")));
    }
}
