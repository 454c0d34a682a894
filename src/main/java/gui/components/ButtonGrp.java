package gui.components;

import javax.swing.JButton;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/** A row of buttons. */
public class ButtonGrp extends JPanel {
  private static final long serialVersionUID = 1L;

  public ButtonGrp() {
    super(new MigLayout("ins 0"));
  }

  /** lays out the run button, wide, and the info button */
  public void vSetup(JButton run, JButton info) {
    add(run, "growx, pushx");
    add(info);
  }
}
