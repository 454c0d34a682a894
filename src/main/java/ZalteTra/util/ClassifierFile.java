package ZalteTra.util;

import ZalteTra.Parameters;

import ij.IJ;

import java.io.File;

/** Checks a chosen classifier file before it is used. */
public class ClassifierFile {

  /**
   * For training (Parameters.classifierOwriteCheck) an existing file is only taken when the user
   * agrees to overwrite it; for reading the file must exist.
   *
   * @return the path to use, or "" to choose again
   */
  public static String checkFile(File file) {
    if (!Parameters.classifierOwriteCheck) {
      return file.isFile() ? file.getPath() : "";
    }
    Parameters.classifierConfirmed = !file.exists()
        || IJ.showMessageWithCancel("Classifier file", file.getName() + " exists: overwrite it?");
    return Parameters.classifierConfirmed ? file.getPath() : "";
  }
}
