/*
 * Lets the user pick a certificate from a modal dialog. It lists the stored certificates, one
 * button per token type, and a file-system option. Each time the dialog is shown, it rebuilds the
 * certificate buttons from CertContainer and the token buttons from the list given to
 * setTokenList. It also resets the selection and sets the result to CANCEL. Picking a certificate
 * gives OK and fills getSelectedCertificate. A token or file-system button gives OTHER and fills
 * getSelectedToken. Closing the window leaves CANCEL. A right-click popup on a certificate deletes
 * it and rebuilds the list while the dialog stays open.
 */
package kz.obmerex.k2.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.border.EmptyBorder;

import kz.obmerex.k2.cert.CertContainer;
import kz.obmerex.k2.cert.CertificateDetail;
import kz.obmerex.k2.gui.components.TButton;
import kz.obmerex.k2.gui.util.GUIUtilities;
import kz.obmerex.k2.osgi.BundleLog;
import kz.obmerex.k2.util.SignUtil;

public class SelectCertificateDialog extends JDialog {
    private ResourceBundle bundle;
    private JButton selectFromFileSystemButton;
    private JPanel certPanel;
    private JPanel tokenButtonPanel;
    private CertificateDetail selectedCertificate = null;
    /**
     * This is null until the dialog is first shown, because setVisible(true) sets it to CANCEL.
     */
    private ResultSatus result;

    public enum ResultSatus {
        OK, CANCEL, OTHER
    }

    private List<String> tokens;
    /**
     * This maps each token store id to its localized button label. An id not among the five keys
     * added in initButtons has no entry here.
     */
    private Map<String, String> buttons = new HashMap<>();
    private String selectedToken;

    /**
     * This must be called before the dialog is first shown, because refreshTokenPanel iterates
     * this list. Each id is logged.
     */
    public void setTokenList(List<String> tokens){
        this.tokens = tokens;
        for(String t: tokens){
            BundleLog.LOG.info(t);
        }
    }

    public SelectCertificateDialog(ResourceBundle bundle) {
        this.bundle = bundle;
        setAlwaysOnTop(true);
        setModal(true);
        setLocationRelativeTo(null);
        setFocusable(true);
        setTitle(bundle.getString("form.certselect.title"));
        setResizable(false);
        this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        // The labels must be loaded before the panels are built. The panels must exist before any
        // setVisible(true) refreshes them.
        initButtons();
        initComponents();
        pack();
    }

    private void initButtons(){
            buttons.put("AKKaztokenStore", bundle.getString("AKKaztokenStore"));
            buttons.put("AKKZIDCardStore", bundle.getString("AKKZIDCardStore"));
            buttons.put("AKEToken72KStore", bundle.getString("AKEToken72KStore"));
            buttons.put("AKEToken5110Store", bundle.getString("AKEToken5110Store"));
            buttons.put("AKJaCartaStore", bundle.getString("AKJaCartaStore"));
    }

    /**
     * Resetting here means a close without any click reports CANCEL with no selection.
     */
    public void setVisible(boolean visible){
        if(visible) {
            selectedToken = null;
            selectedCertificate = null;
            refreshListButtons();
             refreshTokenPanel();
            result = ResultSatus.CANCEL;
        }
        super.setVisible(visible);
    }

    public String getSelectedToken(){
        return selectedToken;
    }

    public  ResultSatus getStatus(){
        return result;
    }

    private void initComponents(){
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel,BoxLayout.Y_AXIS));
        setBackground(GUIUtilities.FORM_COLOR);
        mainPanel.add(createCertificateListPanel());

        getContentPane().add(mainPanel);
    }

    /**
     * The buttons appear in the order of the token list. Each button stores its own id in
     * selectedToken.
     */
    private void refreshTokenPanel(){
        tokenButtonPanel.removeAll();
        for(String sToken : tokens){
            TButton button = new TButton(buttons.get(sToken));
            button.setBackground(GUIUtilities.BUTTON_COLOR);
            button.setMargin(new Insets(5, 5, 5, 0));
            button.addActionListener(e -> {
                result = ResultSatus.OTHER;
                selectedToken = sToken;
                setVisible(false);
            });
            tokenButtonPanel.add(button);

        }
        pack();

    }
    private JPanel createCertificateListPanel() {
        JPanel panel  = new JPanel();
        panel.setBackground(GUIUtilities.FORM_COLOR);
        panel.setLayout(new BoxLayout(panel,BoxLayout.Y_AXIS));
        panel.setBorder(new EmptyBorder(3,3,3,3));


        certPanel = createPanel();
        panel.add(certPanel);

        panel.add(Box.createRigidArea(new Dimension(0,5)));

        selectFromFileSystemButton = new TButton(bundle.getString("button.choose_certificate"));
        selectFromFileSystemButton.setMargin(new Insets(5, 5, 5, 5));
        // The file-system choice is reported the same way as a token, with SignUtil.PKCS12 as the
        // selected token.
        selectFromFileSystemButton.addActionListener(e -> {
            result = ResultSatus.OTHER;
            selectedToken = SignUtil.PKCS12;
            setVisible(false);
        } );

        JPanel selectFromFileSystemPanel = new JPanel();
        selectFromFileSystemPanel.setBackground(GUIUtilities.FORM_COLOR);
        GridLayout gridLayout = new GridLayout(0,1,5,3);
        selectFromFileSystemPanel.setLayout(gridLayout);
        selectFromFileSystemPanel.add(selectFromFileSystemButton);
        panel.add(selectFromFileSystemPanel);

        tokenButtonPanel  = createPanel();
        panel.add(tokenButtonPanel);
        panel.add(Box.createRigidArea(new Dimension(0,5)));

        return panel;
    }

    private JPanel createPanel(){
        JPanel panel  = new JPanel();
        panel.setBackground(GUIUtilities.FORM_COLOR);
        GridLayout gridLayout = new GridLayout(0,1,5,3);
        panel.setLayout(gridLayout);
        return panel;
    }

    /**
     * The buttons are rebuilt from the current CertContainer contents on every call. pack then
     * resizes the dialog to fit the new number of buttons.
     */
    private void refreshListButtons(){
        certPanel.removeAll();
        List<CertificateDetail> certificateList = CertContainer.getCertificateList();
        for(CertificateDetail certificate : certificateList) {
            Color color ;
            // The button color follows the certificate type: "A", "S" and "SA" each have their own
            // color, and any other type gets DEF.
            switch(certificate.getType()){
                case "A": color = GUIUtilities.AUTHENTICATE; break;
                case "S": color = GUIUtilities.SIGNATURE;    break;
                case "SA":color = GUIUtilities.AUTH_AND_SIGN; break;
                default : color = GUIUtilities.DEF;
            }

            // Below the certificate text, the storage name appears on a new line in small italics.
            // That name is looked up in the bundle with getStorageName as the key.
            JButton button = new TButton(certificate.toButtonText() + "<br/><i style='font:50%'>" + bundle.getString(certificate.getStorageName()) + "</i>", color );

            JMenuItem menuItem = new JMenuItem(bundle.getString("popupmenu.delete_certificate"));
            // Deleting rebuilds the list at once, so the removed certificate's button disappears
            // while the dialog stays open.
            menuItem.addActionListener(e -> {
                CertContainer.deleteCertificate(certificate);
                refreshListButtons();
            });

            JPopupMenu popupMenu = new JPopupMenu();


            popupMenu.add(menuItem);
            MouseListener mouseListener = new PopupListener(popupMenu);
            button.addMouseListener(mouseListener);
            button.setFocusPainted(true);
            button.setMargin(new Insets(5, 3, 5, 3));
            button.setBorderPainted(true);
            button.setToolTipText(certificate.getDescription());
            // Only this button sets OK, and it sets it together with the certificate.
            button.addActionListener(e -> {
                selectedCertificate = certificate;
                result = ResultSatus.OK;
                setVisible(false);
            });

            certPanel.add(button);
        }

        pack();
    }

    public CertificateDetail getSelectedCertificate() {
        return selectedCertificate;
    }

    /**
     * This listener shows the popup when the platform's popup trigger occurs.
     */
    class PopupListener extends MouseAdapter {

        private JPopupMenu popupMenu;

        public PopupListener(JPopupMenu popupMenu) {
            this.popupMenu = popupMenu;
        }

        /**
         * Both press and release are checked because platforms report the popup trigger on
         * different mouse events.
         */
        public void mousePressed(MouseEvent e) {
            showPopup(e);
        }

        public void mouseReleased(MouseEvent e) {
            showPopup(e);
        }

        private void showPopup(MouseEvent e) {
            if (e.isPopupTrigger()) {
                popupMenu.show(e.getComponent(), e.getX(), e.getY());
            }
        }
    }
}
