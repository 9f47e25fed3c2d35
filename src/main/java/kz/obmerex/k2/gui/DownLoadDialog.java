/*
 * Shows a modal progress dialog for a download that runs on another thread, and records whether
 * the user cancelled it. A download calls startDownload with the total size, reports progress
 * through next, and calls setFinish(true) when done. The download thread reads getStatus to see
 * whether the user cancelled. The dialog appears only if the download is still running two seconds
 * after it starts. Because the dialog is modal, showing it blocks the event thread until
 * hideDialog is called or the window is closed.
 */
package kz.obmerex.k2.gui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import kz.obmerex.k2.gui.util.GUIUtilities;

@SuppressWarnings("serial")
public class DownLoadDialog extends JDialog {
    private ResourceBundle bundle;

    private JProgressBar progressBar;
    /**
     * The download thread writes this through setFinish and the timer's event-thread task reads it
     * through isFinish, and both methods are synchronized. It stays null until startDownload sets
     * it to false.
     */
    private Boolean finish;

    public enum STATUS {DOWNLOADING, DOWNLOADED, CANCELED, ERROR};

    /**
     * This is volatile so that a download thread polling getStatus sees the CANCELED value that
     * the event thread sets from the button or the window close.
     */
    private volatile STATUS status = STATUS.DOWNLOADING;


    public DownLoadDialog(ResourceBundle bundle) {
        this.bundle = bundle;
        init();
    }

    private void init() {
        setModal(true);
        setAlwaysOnTop(true);
        setTitle(bundle.getString("dialog.download.title"));
        setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        setFocusable(true);
        setResizable(false);
        initComponents();

    }

    private void initComponents() {
        // Closing the window only marks the download cancelled, and the HIDE_ON_CLOSE operation
        // set in init then hides the dialog.
        this.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                doCancel();
                System.out.println("closing");
            }

            public void windowClosed(WindowEvent e) {
                System.out.println("closed");
            }
        });
        Container contentPane = getContentPane();
        contentPane.setBackground(GUIUtilities.FORM_COLOR);
        contentPane.setLayout(new BorderLayout());

        contentPane.add(createMainPanel(), BorderLayout.CENTER);
        contentPane.add(createButtonPanel(), BorderLayout.SOUTH);
        pack();

    }

    private JPanel createButtonPanel() {
        JPanel panel = new JPanel();
        JButton cancelButton = new JButton(bundle.getString("button.cancel"));
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                doCancel();
            }
        });
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.setBorder(new javax.swing.border.EmptyBorder(10, 10, 10, 10));
        panel.setOpaque(false);
        panel.add(Box.createHorizontalGlue());
        panel.add(cancelButton);
        return panel;

    }

    private JPanel createMainPanel() {
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.setBorder(new javax.swing.border.EmptyBorder(10, 5, 10, 5));
        progressBar = new JProgressBar();
        progressBar.setStringPainted(true);
        mainPanel.add(progressBar);
        return mainPanel;
    }

    /**
     * This only records the cancellation for getStatus. Hiding is left to hideDialog or to the
     * window's close operation.
     */
    private void doCancel() {
        status = STATUS.CANCELED;
    }

    public STATUS getStatus() {
        return status;
    }


    /**
     * The progress bar paints its percentage of the maximum given to startDownload. For example,
     * with max 200, next(50) fills a quarter of the bar and shows 25%.
     */
    public void next(int progress) {
        progressBar.setValue(progress);
    }

    /**
     * Resetting finish and status here lets the single shared instance from GUIFabric be reused
     * for each download. A fresh Timer is created on every call.
     */
    public void startDownload(int max) {
        this.finish = false;
        this.status = STATUS.DOWNLOADING;
        progressBar.setMinimum(0);
        progressBar.setMaximum(max);
        progressBar.setValue(0);
        final Timer timer = new Timer();

        TimerTask timerTask = new TimerTask() {
            public void run() {
                // The only task of this timer, so its thread ends after it.
                timer.cancel();
                // Checked and shown on the event thread, where the dialog is also hidden, so a
                // download that ends meanwhile either skips the dialog or hides it.
                SwingUtilities.invokeLater(() -> {
                    if (!isFinish())
                        showDialog();
                });
            }
        };
        // After 2000 ms the dialog appears only if setFinish(true) has not been called yet, so
        // short downloads never show it. Because the dialog is modal, showDialog blocks until the
        // dialog is hidden.
        timer.schedule(timerTask, 2000);
    }

    /**
     * The worker calls this when the download ends, so that a pending timer task skips showing the
     * dialog.
     */
    public synchronized void setFinish(Boolean value) {
        this.finish = value;
    }

    private synchronized Boolean isFinish() {
        return finish;
    }

    /**
     * Since the dialog is modal, setVisible(true) returns only after the dialog is hidden.
     */
    public void showDialog() {
        setVisible(true);
        setAlwaysOnTop(true);
    }

    public void hideDialog() {
        setVisible(false);
    }

    public void setVisible(boolean visible) {
        super.setVisible(visible);
    }
}
