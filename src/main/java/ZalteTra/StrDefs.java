/*
 * Holds only constants and a private constructor: the titles of the three modes, the about text,
 * the confirmation and error messages, the labels and tooltips of the folder, pattern and
 * classifier fields, the help text for the islet contours, and the name and leading header columns
 * of the Ricordi result file.
 */
package ZalteTra;

/** The texts of the dialog, its messages and the headers of the result files. */
public final class StrDefs {
  /**
   * Titles of the modes; the validation mode is shown as "Validation" under the name EVALUATION.
   */
  public static final String TRAINING = "Training";
  public static final String ANALYSIS = "Analysis";
  public static final String EVALUATION = "Validation";
  /**
   * The parts are joined with \n, so the text shows as four lines: a general sentence, then one
   * line each for training, analysis and validation.
   */
  public static final String ABOUT = "ZalteTra segments pancreatic islets in RGB microscope images"
      + " with a Weka classifier.\n"
      + "Training: images and their ground truth labels -> a RandomForest saved to the classifier file.\n"
      + "Analysis: classifier and images -> segmentations, islet contours, islet count, IEQ and"
      + " Ricordi histogram.\n"
      + "Validation: images and their ground truth -> validation maps and validation.csv.";
  public static final String CONFIRM_DATA_SEL = "Train the classifier with the images and labels shown?";
  public static final String USE_DATA = "Use data";
  public static final String CANCEL_SEL = "Cancel";
  public static final String SAME_DIR_ERROR = "The ground truth folder is the input folder:"
      + " give a GT pattern that tells the ground truth files apart.";
  /**
   * The message names both failed conditions at once: no ground truth name contains an image name,
   * and the two file counts differ.
   */
  public static final String FILES_NOT_MATCH = "The names of the ground truth files do not contain"
      + " the image names, and there are not as many of them as images.";
  public static final String CLASSIFIER_READ = "Classifier file (read)";
  public static final String CLASSIFIER_WRITE = "Classifier file (write)";
  /**
   * Only the .model and .gz extensions are offered in the tooltip.
   */
  public static final String CLASSIFIER_SEL_TOOLTIP = "Click to choose the classifier file (.model or .gz)";
  public static final String INPUT_FOLDER_A = "Input folder: images to analyse";
  public static final String INPUT_FOLDER_TV = "Input folder: images with ground truth";
  public static final String OUTPUT_FOLDER_A = "Output folder: segmentations and islet table";
  public static final String OUTPUT_FOLDER_V = "Output folder: validation maps and table";
  public static final String OUTPUT_PATH_TIP = "Click to choose the output folder";
  public static final String LABEL_FOLDER = "Ground truth folder";
  public static final String LABEL_PATH_TOOLTIP = "Click to choose the folder of the ground truth label images";
  public static final String PATTERN_TIP_TEXT = "Only files whose name contains this text are used";
  public static final String HELP_CONTOURS = "Click on the image (hand or rectangle tool) to show or hide"
      + " the islet contours";
  /**
   * The columns of CSV_GENERAL_HEADER come first in this file, followed by the Ricordi histogram
   * columns.
   */
  public static final String RICORDI_CSV = "Ricordi.csv";

  /** The columns that precede the Ricordi histogram in RICORDI_CSV. */
  public static final String[] CSV_GENERAL_HEADER = {"Image", "Date", "Time", "Classifier", "Note",
      "Pixel size [\u00b5m]", "Note", "Operator", "Islet count", "IEQ (ellipse)", "IEQ (sphere)"};

  /**
   * Private, so the class is never instantiated; all its members are static.
   */
  private StrDefs() {
  }
}
