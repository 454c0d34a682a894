/*
 * A JSpinner over a SpinnerNumberModel of doubles, shown with two decimals and read and written as
 * a double.
 */
package gui.components;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/** A spinner of decimal numbers with a number editor. */
public class DoubleSpinner extends JSpinner {
  private static final long serialVersionUID = 1L;

  public DoubleSpinner(double init, double min, double max, double step) {
    super(new SpinnerNumberModel(init, min, max, step));
    setEditor(new JSpinner.NumberEditor(this, "0.00"));
  }

  public double get() {
    // The model's value is read as any Number, so the cast goes through Number.
    return ((Number) getValue()).doubleValue();
  }

  public void set(double value) {
    setValue(value);
  }
}
