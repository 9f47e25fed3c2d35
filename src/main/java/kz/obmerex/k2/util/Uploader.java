/*
 * Copies a local file to a given output stream in 8192-byte chunks while a download dialog shows
 * the bytes written and lets the user cancel. upload stores the file, starts the dialog with the
 * file's length and calls run on the current thread, so it returns only after copying ends.
 * Cancellation is checked after each chunk, an IOException sets ERROR, and the dialog is closed
 * later on the Swing event thread.
 */
package kz.obmerex.k2.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.Objects;

import javax.swing.SwingUtilities;

import kz.obmerex.k2.gui.DownLoadDialog;
import kz.obmerex.k2.gui.GUIFabric;
import kz.obmerex.k2.osgi.BundleLog;

//Визулазиует выполнение(прогресс) закачки файла
public class Uploader {
    private OutputStream os;
    private DownLoadDialog dialog;

    private int maxProgress;
    private File file;
    private static final int BUFFER_SIZE = 8192;

    private DownLoadDialog.STATUS status;


    /**
     * The dialog stays hidden until upload starts it. os may not be null by the time run executes.
     */
    public Uploader(OutputStream os) {
        this.os = os;
        this.dialog = GUIFabric.getDownLoadDialog();
        dialog.setVisible(false);
    }

    public void run() {
        BundleLog.LOG.info("Start upload file: " + new Date());
        Objects.requireNonNull(os);
        // file must already be set, which upload does before calling run.
        Path filePath = this.file.toPath();
        try (InputStream is = Files.newInputStream(filePath)) {
            byte[] buf = new byte[BUFFER_SIZE];
            int n, nread = 0;

            // The loop stops on end of stream or a zero-byte read. os is neither flushed nor
            // closed here, so the caller keeps ownership of it.
            while ((n = is.read(buf)) > 0) {
                os.write(buf, 0, n);
                nread += n;

                dialog.next(nread);
                DownLoadDialog.STATUS s = dialog.getStatus();
                if (DownLoadDialog.STATUS.CANCELED.equals(s)) {
                    setStatus(s);
                    break;
                }
            }
        } catch (IOException ex) {
            setStatus(DownLoadDialog.STATUS.ERROR);
            BundleLog.LOG.error("UPLOAD FILE ERROR", ex);
            ex.printStackTrace();
        }
        BundleLog.LOG.info("End upload File " + new Date());
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                dialog.setFinish(true);
                dialog.setVisible(false);
            }
        });
    }


    public DownLoadDialog.STATUS upload(File file) {

        this.file = file;
        this.maxProgress = (int) file.length();
        BundleLog.LOG.debug("Общий размер файла : " + maxProgress);
        dialog.startDownload(maxProgress);
        run();
        // A cancel seen by the dialog after the loop still ends as CANCELED. A completed copy
        // leaves the status untouched, which is null on a new instance.
        if (DownLoadDialog.STATUS.CANCELED.equals(dialog.getStatus()))
            setStatus(dialog.getStatus());
        return getStatus();
    }

    public synchronized DownLoadDialog.STATUS getStatus() {
        return status;
    }

    public synchronized void setStatus(DownLoadDialog.STATUS status) {
        this.status = status;

    }
}
