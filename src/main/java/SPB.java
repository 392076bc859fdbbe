import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

/**
 * SPB, makes an undecorated pop up window with a progress bar and a message
 */
public class SPB {
    final JFrame frame = new JFrame();
    final JProgressBar jpb = new JProgressBar();
    final JPanel panel = new JPanel(new BorderLayout());

    /**
     * creates the window for a popup window
     */
    public SPB(String message) {
        frame.setUndecorated(true);
        jpb.setStringPainted(false);
        jpb.setMaximum(100);
        frame.add(panel);
        frame.setLocationByPlatform(true);
        frame.setMinimumSize(new Dimension(400, 150));
        panel.add(jpb, BorderLayout.CENTER);
        panel.setPreferredSize(new Dimension(500, 150));
        panel.add(new JLabel(message), BorderLayout.SOUTH);

    }

    /**
     * Sets the maximum value for the progress bar
     *
     * @param fileLength, the number that needs to be filled
     */
    public void setMaximum(int fileLength) {
        jpb.setMaximum(fileLength);
    }

    /**
     * Shows the popup and starts the worker that advances the bar
     */
    public void startBar() {
        frame.setVisible(true);
        // A SwingWorker runs only once, so each instance's bar can be started once.
        worker.execute();
    }

    public void cancelBar() {
        // cancel(true) interrupts the sleep in doInBackground; repeat until the worker reports
        // done.
        while (!worker.isDone()) {
            worker.cancel(true);
        }
        this.frame.dispose();
    }

    /**
     * Bar thread
     */
    public final SwingWorker<Boolean, Integer> worker = new SwingWorker<>() {
        int progress = 0;

        @Override
        protected Boolean doInBackground() throws Exception {
            // isDone stays false while this runs, so only cancellation ends the loop.
            while (!this.isDone()) {
                progress++;
                publish(progress);
                // One step per 50 ms: with the default maximum of 100 the bar fills in about 5
                // seconds.
                Thread.sleep(50);
            }
            return true;
        }

        @Override
        protected void process(List<Integer> chunks) {
            super.process(chunks);
            for (int i : chunks) {
                jpb.setValue(i);
            }
        }

        @Override
        protected void done() {
            super.done();

            // Runs after cancellation too, filling the bar before hiding the window.
            jpb.setValue(jpb.getMaximum());
            frame.setVisible(false);
        }
    };
}
