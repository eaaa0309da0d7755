/*
 * Shows modal Swing message and approval dialogs, and falls back to standard error when no display
 * is available. Each entry point first checks GraphicsEnvironment.isHeadless. It then builds its
 * dialog inside a Runnable and runs it on the event dispatch thread, so a caller on any thread
 * blocks until the user answers. Approval counts as denied when the environment is headless, the
 * waiting thread is interrupted, or the dialog fails to show.
 */
package dev.xfactor.compatpatcher;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

final class Dialogs {
    private Dialogs() {
    }

    static void info(String title, String message) {
        show(title, message, JOptionPane.INFORMATION_MESSAGE);
    }

    static void error(String title, String message) {
        show(title, message, JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Returns true only when the user clicks the first button. Closing the window gives a negative
     * choice, which counts as denial. The second button is the default, so pressing Enter also
     * denies.
     */
    static boolean confirmChanges(String title, String preamble,
                                  String details, String closingNotice) {
        if (GraphicsEnvironment.isHeadless()) {
            System.err.println(title + ": interactive approval is unavailable "
                               + "in a headless environment; denying changes.");
            return false;
        }
        // The holder lets the lambda pass its answer back out. It is written on the event dispatch
        // thread and read here after the dialog has finished.
        AtomicBoolean approved = new AtomicBoolean(false);
        Runnable showDialog = () -> {
            JTextArea header = textArea(preamble, false);
            JTextArea body = textArea(details, true);
            JTextArea footer = textArea(closingNotice, false);

            JScrollPane scroller = new JScrollPane(body);
            scroller.setPreferredSize(new Dimension(760, 360));

            JPanel content = new JPanel(new BorderLayout(0, 12));
            content.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
            content.add(header, BorderLayout.NORTH);
            content.add(scroller, BorderLayout.CENTER);
            content.add(footer, BorderLayout.SOUTH);

            Object[] options = {
                    "Agree and install changes",
                    "Deny and close Minecraft"
            };
            int choice = JOptionPane.showOptionDialog(
                    null,
                    content,
                    title,
                    JOptionPane.DEFAULT_OPTION,
                    JOptionPane.WARNING_MESSAGE,
                    null,
                    options,
                    options[1]);
            approved.set(choice == 0);
        };
        try {
            // invokeAndWait throws an Error when called from the event dispatch thread itself, so
            // in that case the dialog runs inline.
            if (SwingUtilities.isEventDispatchThread()) {
                showDialog.run();
            } else {
                SwingUtilities.invokeAndWait(showDialog);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see it, and treats the interruption
            // as a denial.
            Thread.currentThread().interrupt();
            return false;
        } catch (InvocationTargetException | RuntimeException e) {
            System.err.println(title + ": failed to show approval wizard: " + e);
            return false;
        }
        return approved.get();
    }

    /**
     * Preformatted text keeps its own line breaks and uses a monospaced font, for the scrollable
     * details list. The other areas wrap at word boundaries. Setting the caret to 0 makes an
     * enclosing scroll pane start at the top rather than at the end of the text.
     */
    private static JTextArea textArea(String text, boolean preformatted) {
        JTextArea area = new JTextArea(text);
        area.setEditable(false);
        area.setLineWrap(!preformatted);
        area.setWrapStyleWord(!preformatted);
        // A non-opaque area lets the dialog background show through, so the header and footer read
        // as labels.
        area.setOpaque(false);
        area.setBorder(null);
        area.setCaretPosition(0);
        if (preformatted) {
            area.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        }
        return area;
    }

    private static void show(String title, String message, int type) {
        if (GraphicsEnvironment.isHeadless()) {
            // Newlines are flattened so each message stays on one line of standard error.
            System.err.println(title + ": " + message.replace('\n', ' '));
            return;
        }
        Runnable showDialog = () -> JOptionPane.showMessageDialog(
                null,
                message,
                title,
                type);
        try {
            if (SwingUtilities.isEventDispatchThread()) {
                showDialog.run();
            } else {
                SwingUtilities.invokeAndWait(showDialog);
            }
        } catch (InterruptedException e) {
            // An interrupted or failed dialog falls back to the same one-line stderr output as the
            // headless path, so the message is never lost silently.
            Thread.currentThread().interrupt();
            System.err.println(title + ": " + message.replace('\n', ' '));
        } catch (InvocationTargetException | RuntimeException e) {
            System.err.println(title + ": " + message.replace('\n', ' '));
        }
    }
}
