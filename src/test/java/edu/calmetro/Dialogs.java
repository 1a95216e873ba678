package edu.calmetro;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Lets the program's own modal dialogs run: while an action runs on the event thread, another
 * thread presses the named button of the dialog that shows, as a user would.
 */
final class Dialogs {

  /**
   * Runs action on the event thread and presses the button named text in the dialog it shows;
   * returns the message of that dialog's JOptionPane, if it has one, read before the press
   * (a closed JOptionPane dialog empties itself).
   */
  static String press(String text, Runnable action) throws Exception {
    return press(text, d -> { }, action);
  }

  /** As press, with before given the dialog on the event thread just before the button is pressed. */
  static String press(String text, Consumer<Dialog> before, Runnable action) throws Exception {
    AtomicReference<Dialog> shown = new AtomicReference<>();
    AtomicReference<String> message = new AtomicReference<>();
    Thread presser = new Thread(() -> {
      long end = System.currentTimeMillis() + 20000;
      while (shown.get() == null && System.currentTimeMillis() < end) {
        for (Window w : Window.getWindows()) {
          AbstractButton b = w instanceof Dialog && w.isShowing() ? button(w, text) : null;
          if (b != null) {
            shown.set((Dialog) w);
            SwingUtilities.invokeLater(() -> {
              before.accept((Dialog) w);
              JOptionPane pane = find(w, JOptionPane.class);
              if (pane != null) message.set(String.valueOf(pane.getMessage()));
              b.doClick();
            });
            return;
          }
        }
        try { Thread.sleep(50); } catch (InterruptedException e) { return; }
      }
    });
    presser.start();
    SwingUtilities.invokeAndWait(action);
    presser.join();
    if (shown.get() == null) throw new AssertionError("no dialog with a " + text + " button showed");
    return message.get();
  }

  static AbstractButton button(Container c, String text) {
    for (Component child : c.getComponents()) {
      if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText()))
        return (AbstractButton) child;
      if (child instanceof Container) {
        AbstractButton b = button((Container) child, text);
        if (b != null) return b;
      }
    }
    return null;
  }

  static <T> T find(Container c, Class<T> type) {
    for (Component child : c.getComponents()) {
      if (type.isInstance(child)) return type.cast(child);
      if (child instanceof Container) {
        T t = find((Container) child, type);
        if (t != null) return t;
      }
    }
    return null;
  }
}
