/*
 * Downloads one resource into memory over a connection from ConnectionUtil while driving a
 * DownLoadDialog progress bar. The constructor opens the connection and adds any cookies; download
 * takes the content length to size the progress bar, then run streams the body and sets the final
 * status. The dialog can cancel mid-stream, after which the status reported is CANCELED.
 */
package kz.obmerex.k2.util;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.swing.SwingUtilities;

import kz.obmerex.k2.exceptions.K2SignException;
import kz.obmerex.k2.gui.DownLoadDialog;
import kz.obmerex.k2.gui.GUIFabric;
import kz.obmerex.k2.osgi.BundleLog;

public class Downloader {
    private static final int BUFFER_SIZE = 2048;

    private URL url;
    private DownLoadDialog progressBarFrame;
    private DownLoadDialog.STATUS status;
    private int maxProgress;
    private HttpURLConnection con;

    /**
     * Stays null if the stream is cancelled in the loop or any error occurs.
     */
    private byte result[];

    public Downloader(String url, String spec, String cookies)
            throws IOException, K2SignException, NoSuchAlgorithmException, KeyManagementException {
        URL base = new URL(url);
        this.url = new URL(base, spec);

        con = ConnectionUtil.getUrlConnection(this.url);
        if (cookies != null && !cookies.isEmpty()) {
            con.setRequestProperty("Cookie", cookies);
        }
        progressBarFrame = GUIFabric.getDownLoadDialog();
        progressBarFrame.setVisible(false);
    }

    public void run() {
        BundleLog.LOG.info("Start download file");
        try (DataInputStream dataInputStream = new DataInputStream(con.getInputStream())) {

            // download file
            byte buffer[] = new byte[BUFFER_SIZE];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            int size = -1;
            while ((size = dataInputStream.read(buffer)) != -1) {
                baos.write(buffer, 0, size);
                // Progress is the running total of bytes received, not the size of this chunk.
                progressBarFrame.next(baos.size());

                DownLoadDialog.STATUS s = progressBarFrame.getStatus();
                // Cancel is polled once per chunk of up to 2048 bytes, so it takes effect only
                // after the current read returns.
                if (s.equals(DownLoadDialog.STATUS.CANCELED)) {
                    setStatus(s);
                    break;
                }
            }
            if (!DownLoadDialog.STATUS.CANCELED.equals(status)) {
                result = baos.toByteArray();
                setStatus(DownLoadDialog.STATUS.DOWNLOADED);
            }
        } catch (Exception e) {
            setStatus(DownLoadDialog.STATUS.ERROR);
            BundleLog.LOG.error("Download file error", e);
        }
        BundleLog.LOG.info("End download file");
        progressBarFrame.setFinish(true);
        // On the event thread, after the dialog may have been shown there.
        SwingUtilities.invokeLater(() -> progressBarFrame.setVisible(false));
    }

    public DownLoadDialog.STATUS download() {
        // -1 when the server sends no length; it is passed to the progress bar as is.
        maxProgress = con.getContentLength();
        progressBarFrame.startDownload(maxProgress);
        run();
        // A cancel pressed after the last chunk was read overrides DOWNLOADED, so CANCELED is
        // reported even though result was filled.
        if (DownLoadDialog.STATUS.CANCELED.equals(progressBarFrame.getStatus())) {
            setStatus(progressBarFrame.getStatus());
        }
        return getStatus();
    }

    public byte[] getResult() {
        return result;
    }

    /**
     * Synchronized with setStatus so a status written by one thread is seen by another.
     */
    public synchronized DownLoadDialog.STATUS getStatus() {
        return status;
    }

    private synchronized void setStatus(DownLoadDialog.STATUS st) {
        this.status = st;
    }
}
