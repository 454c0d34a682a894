/*
 * Drives the plugin dialog through Swing: it is opened on the event thread, found among the open
 * windows by its title, and its buttons are clicked by their text. The tests then check which
 * labels are showing and which flags each mode leaves in Parameters, so a mode switch is judged
 * both by the visible panel and by the shared state.
 */
package gui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ZalteTra.Parameters;
import ZalteTra.RunningMode;
import ZalteTra.StrDefs;
import ZalteTra.ZalteTra_;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class DialogTrainingTest {

  /** opens the dialog as ImageJ's Plugins > ZalteTra does */
  public static JDialog open() throws Exception {
    return open(() -> new ZalteTra_().run(""));
  }

  /**
   * Runs start on the event thread and waits, so the dialog exists before the search; only a
   * showing dialog titled ZalteTra counts, which is why each test disposes its dialog.
   */
  private static JDialog open(Runnable start) throws Exception {
    SwingUtilities.invokeAndWait(start);
    for (Window w : Window.getWindows()) {
      if (w instanceof JDialog && "ZalteTra".equals(((JDialog) w).getTitle()) && w.isShowing()) {
        return (JDialog) w;
      }
    }
    throw new AssertionError("no ZalteTra dialog");
  }

  /**
   * Depth-first search of the component tree; only labels and buttons give a text to compare,
   * every other component gives null, which never equals text.
   */
  private static <T extends Component> T find(Container c, Class<T> type, String text) {
    for (Component child : c.getComponents()) {
      if (type.isInstance(child) && text.equals(child instanceof JLabel ? ((JLabel) child).getText()
          : child instanceof AbstractButton ? ((AbstractButton) child).getText() : null)) {
        return type.cast(child);
      }
      if (child instanceof Container) {
        T found = find((Container) child, type, text);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /** clicks the dialog's button of that text on the event thread */
  public static void click(JDialog dialog, String text) throws Exception {
    AbstractButton button = find(dialog, AbstractButton.class, text);
    // invokeAndWait returns once the click's listeners have run, so the asserts that follow see
    // the switched mode.
    SwingUtilities.invokeAndWait(button::doClick);
  }

  private static boolean shows(JDialog dialog, String label) {
    JLabel found = find(dialog, JLabel.class, label);
    // A label on a panel that is hidden is still found, so isShowing decides.
    return found != null && found.isShowing();
  }

  @Test
  public void modeSwitchShowsThatModesPanel() throws Exception {
    JDialog dialog = open();
    try {
      click(dialog, StrDefs.TRAINING);
      assertTrue(Parameters.classifierOwriteCheck && Parameters.resizeOnRead);
      assertTrue(shows(dialog, StrDefs.CLASSIFIER_WRITE));
      assertTrue(shows(dialog, StrDefs.LABEL_FOLDER));
      assertFalse(shows(dialog, "Pixel size:"));

      click(dialog, StrDefs.ANALYSIS);
      assertFalse(Parameters.classifierOwriteCheck || Parameters.resizeOnRead);
      assertTrue(shows(dialog, StrDefs.CLASSIFIER_READ));
      assertTrue(shows(dialog, StrDefs.OUTPUT_FOLDER_A));
      assertTrue(shows(dialog, "Pixel size:"));
      assertFalse(shows(dialog, StrDefs.LABEL_FOLDER));
    } finally {
      dialog.dispose();
    }
  }

  @Test
  public void defaultModeIsTheModeShown() throws Exception {
    JDialog dialog = open(() -> new DialogTraining(new Parameters(), RunningMode.TRAINING));
    try {
      assertTrue(Parameters.classifierOwriteCheck && Parameters.resizeOnRead);
      assertTrue(shows(dialog, StrDefs.CLASSIFIER_WRITE));
      assertTrue(shows(dialog, StrDefs.LABEL_FOLDER));
    } finally {
      dialog.dispose();
    }
  }
}
