package ZalteTra;

/** Keys of the stored parameters: folders, classifier files and numbers. */
public enum Key {
  IN_TRAINING, IN_ANALYSIS, IN_EVAL, GT_DIR, OUTPUT_A, VALIDATION,
  CLASSIFIER_NAME, OLD_CLASSIFIER_NAME, PIXSIZE, THRDIAM, OPERATOR
}
