import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.text.JTextComponent;

/**
 * Test helper: runs bup in this JVM with the given arguments and takes lines on stdin as a user's eyes
 * and hands: "look" prints each showing window with its buttons, labels, bars and texts, "press TEXT"
 * presses the button that reads TEXT, "close" closes the updater's window.
 */
public class Driver {
    public static void main(String[] args) {
        Thread hands = new Thread(() -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            try {
                for (String line; (line = in.readLine()) != null; ) {
                    String command = line;
                    try {
                        EventQueue.invokeAndWait(() -> act(command));
                    }
                    catch (InvocationTargetException e) {
                        // bup sets some texts off the event thread, so a look can meet a text mid-change: the next look reads it
                        e.printStackTrace();
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        });
        hands.setDaemon(true);
        hands.start();
        bup.main(args);
    }

    static void act(String command) {
        for (Window w : Window.getWindows()) {
            if (!w.isShowing())
                continue;
            String title = w instanceof Frame f ? f.getTitle() : w instanceof Dialog d ? d.getTitle() : "";
            if (command.equals("look")) {
                System.out.println("window: " + title);
                look(w);
            }
            else if (command.startsWith("press "))
                press(w, command.substring(6));
            else if (command.equals("close") && title.startsWith("Buoy Updater"))
                w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
        }
    }

    static void look(Container c) {
        for (var k : c.getComponents()) {
            if (k instanceof AbstractButton b)
                System.out.println("button: " + b.getText());
            else if (k instanceof JLabel l)
                System.out.println("label: " + l.getText());
            else if (k instanceof JProgressBar p)
                System.out.println("bar: " + p.getString());
            else if (k instanceof JTextComponent t)
                for (String line : t.getText().split("\n"))
                    System.out.println("text: " + line);
            if (k instanceof Container inner)
                look(inner);
        }
    }

    static void press(Container c, String text) {
        for (var k : c.getComponents()) {
            if (k instanceof AbstractButton b && text.equals(b.getText()))
                b.doClick();
            else if (k instanceof Container inner)
                press(inner, text);
        }
    }
}
