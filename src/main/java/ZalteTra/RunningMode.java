package ZalteTra;

/** The three modes of the dialog; their names also name the cards of the mode panels. */
public enum RunningMode {
  TRAINING, ANALYSIS, VALIDATION
}
