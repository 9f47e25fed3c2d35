package kz.obmerex.k2.gui.filechooser;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Modal open-file dialog for files of one extension. The constructor shows it and returns when a
 * file is chosen or the dialog is dismissed.
 */
public class FileChooserDialog {

    private String selectedFilePath;

    /**
     * @param fileExt the extension offered, such as "PDF"
     * @param curDir the folder to start in; empty for the default one
     */
    public FileChooserDialog(JFrame owner, String fileExt, String curDir) {
        JFileChooser chooser = curDir.isEmpty() ? new JFileChooser() : new JFileChooser(curDir);
        chooser.setFileFilter(new FileNameExtensionFilter(fileExt + " (*." + fileExt.toLowerCase() + ")", fileExt));
        if (chooser.showOpenDialog(owner) == JFileChooser.APPROVE_OPTION) {
            selectedFilePath = chooser.getSelectedFile().getPath();
        }
    }

    /**
     * The chosen file's path, or null when the dialog was dismissed.
     */
    public String getSelectedFilePath() {
        return selectedFilePath;
    }
}
