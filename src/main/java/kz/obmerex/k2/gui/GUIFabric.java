/*
 * Hands out one lazily created instance of each dialog, all built from a single resource bundle,
 * and builds new bottom button panels on demand. The bundle is loaded once, for the default
 * locale, using UTF8Control, and is then cached for every later call. Because each getter keeps
 * its dialog, a dialog's state carries over between uses. The dialogs clear that state themselves
 * when they are shown again. The two message helpers route through the shared MessageDialog.
 */
package kz.obmerex.k2.gui;

import java.util.Locale;
import java.util.ResourceBundle;

import kz.obmerex.k2.gui.components.BottomButtonPanel;

public class GUIFabric {
    private static ResourceBundle resourceBundle;
    private static PasswordDialog passwordDialog;
    private static SelectKeyDialog selectKeyDialog;
    private static SelectCertificateDialog selectCertificateDialog;
    private static DownLoadDialog downLoadDialog;
    private static SelectContainerDialog containerDialog;
    private static MessageDialog messageDialog;

    public static void init() {
    }

    /**
     * The default locale is read only on the first call, so changing it later does not change the
     * cached bundle.
     */
    public static ResourceBundle getResourceBundle() {
        if (resourceBundle == null) {
            Locale locale = Locale.getDefault();
            resourceBundle = ResourceBundle.getBundle("k2Module", locale,
                    new UTF8Control());
        }
        return resourceBundle;
    }

    /**
     * A missing key gives a single space instead of the MissingResourceException that getString
     * would throw. For example, getMessageFromBundle("nokey") returns " ".
     */
    public static String getMessageFromBundle(String key) {
        ResourceBundle rb = getResourceBundle();
        return (rb.containsKey(key)) ? rb.getString(key) : " ";
    }


    /**
     * The same pattern applies to every dialog getter below: the first call builds the dialog and
     * later calls return that same object.
     */
    public static MessageDialog getMessageDialog() {
        if (messageDialog == null) {
            messageDialog = new MessageDialog(getResourceBundle());
        }
        return messageDialog;
    }


    /**
     * A new panel is built on each call because every dialog attaches its own listeners to the
     * buttons.
     */
    public static BottomButtonPanel createSaveBottomButtonPanel() {
        return new BottomButtonPanel(getResourceBundle().getString("dialog.button.save"),
                getResourceBundle().getString("dialog.button.close"));

    }

    public static SelectCertificateDialog getSelectCertificateDialog() {
        if (selectCertificateDialog == null) {
            selectCertificateDialog = new SelectCertificateDialog(getResourceBundle());
        }
        return selectCertificateDialog;
    }

    public static SelectContainerDialog getSelectContainerDialog() {
        if (containerDialog == null) {
            containerDialog = new SelectContainerDialog(getResourceBundle());
        }
        return containerDialog;
    }

    public static BottomButtonPanel createOkBottomButtonPanel() {
        return new BottomButtonPanel(getResourceBundle().getString("button.ok"),
                getResourceBundle().getString("button.cancel"));

    }

    public static BottomButtonPanel createCloseBottomButtonPanel() {
        return new BottomButtonPanel(getResourceBundle().getString("dialog.button.close"));

    }

    public static PasswordDialog getPasswordDialog() {
        if (passwordDialog == null) {
            passwordDialog = new PasswordDialog(getResourceBundle());
        }
        return passwordDialog;
    }

    public static SelectKeyDialog getSelectKeyDialog() {
        if (selectKeyDialog == null) {
            selectKeyDialog = new SelectKeyDialog(getResourceBundle());
        }
        return selectKeyDialog;
    }

    public static DownLoadDialog getDownLoadDialog() {
        if (downLoadDialog == null) {
            downLoadDialog = new DownLoadDialog(getResourceBundle());
        }
        return downLoadDialog;
    }


    /**
     * This blocks until the user closes the message, because MessageDialog is modal.
     */
    public static void showMessage(String message) {
        getMessageDialog().showMessage(message, MessageDialog.INFORMATION);
    }

    public static void showErrorMessage(String message) {
        getMessageDialog().showMessage(message, MessageDialog.ERROR_MESSAGE);
    }

}
