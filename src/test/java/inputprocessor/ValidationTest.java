/*
 * Checks validation of a segmentation against its GT: Validator on two hand-built label images
 * must write one row of counts and scores to validation.csv and a map whose colours mark TP, FN,
 * FP and TN, and an Evaluation run started from the training dialog with a trained classifier must
 * write a map and a row for each drawn image. Map files are waited for by polling before they are
 * read.
 */
package inputprocessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ZalteTra.Key;
import ZalteTra.Parameters;
import ZalteTra.StrDefs;

import gui.DialogTrainingTest;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JDialog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ValidationTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Before
  public void closeImages() {
    WindowManager.closeAllWindows();
  }

  /** a 50 x 40 label image with a 20 x 10 islet at x0 */
  private static ImagePlus labels(int x0, int level) {
    ByteProcessor ip = new ByteProcessor(50, 40);
    ip.setValue(level);
    ip.setRoi(x0, 10, 20, 10);
    ip.fill();
    // One slice labelled g, the name the validation row and the map file take.
    ImageStack stack = new ImageStack(50, 40);
    stack.addSlice("g", ip);
    return new ImagePlus("g", stack);
  }

  private static File waitFor(File file) throws InterruptedException {
    // Polls every 50 ms for at most 200 tries, about 10 s, then waits 200 ms more so a file still
    // being written can finish; the file is returned whether it appeared or not.
    for (int wait = 0; !file.exists() && wait < 200; wait++) {
      Thread.sleep(50);
    }
    Thread.sleep(200);
    return file;
  }

  private static double[] cells(String row) {
    String[] text = row.split(",");
    // The first two columns, image name and classifier file name, are dropped, so counts start at
    // index 0.
    double[] values = new double[text.length - 2];
    for (int i = 2; i < text.length; i++) {
      values[i - 2] = Double.parseDouble(text[i]);
    }
    return values;
  }

  @Test
  public void validationCountsOverlapsOfBinaryAnd255GT() throws Exception {
    Parameters.setPath(Key.VALIDATION, tmp.getRoot().getPath());
    Parameters.setPattern(Key.VALIDATION, "_EVAL");
    Parameters.setPath(Key.CLASSIFIER_NAME, new File(tmp.getRoot(), "islets.model").getPath());
    // the segmentation overlaps half of the GT islet
    for (int level : new int[] {255, 1}) {
      // GT at x 10 to 29, segmentation at x 20 to 39, both 10 rows high: they share 100 pixels
      // (TP), each has 100 alone (FN, FP), and the other 1700 of 2000 are TN.
      new Validator(labels(10, level), labels(20, 255)).getValidation();
      List<String> rows = Files.readAllLines(new File(tmp.getRoot(), "validation.csv").toPath());
      // A header and one row each time, so the second run replaces the file rather than appending.
      assertEquals(2, rows.size());
      assertTrue(rows.get(1).startsWith("g,islets.model,100,100,100,1700,"));
      // 100/200 = 0.5, 1700/1800, (100 + 1700)/2000 = 0.9, the mean of the first two, and 200 for
      // each rectangle's area.
      double[] expected = {100, 100, 100, 1700, 0.5, 1700 / 1800.0, 0.9, (0.5 + 1700 / 1800.0) / 2, 0.5, 200, 200};
      org.junit.Assert.assertArrayEquals(expected, cells(rows.get(1)), 1e-9);
    }
    ImageProcessor map = IJ.openImage(waitFor(new File(tmp.getRoot(), "g_EVAL.png")).getPath()).getProcessor();
    // The alpha byte is masked off before comparing each pixel's RGB with the colour for its case.
    assertEquals(Parameters.fn, map.get(15, 15) & 0xffffff);
    assertEquals(Parameters.tp, map.get(25, 15) & 0xffffff);
    assertEquals(Parameters.fp, map.get(35, 15) & 0xffffff);
    assertEquals(Parameters.tn, map.get(5, 5) & 0xffffff);
  }

  @Test
  public void runValidationWritesMapsAndTable() throws Exception {
    File model = DrawnIslets.trainedClassifier(tmp.getRoot());
    File images = tmp.newFolder("val");
    File gts = tmp.newFolder("val_gt");
    File out = tmp.newFolder("out");
    // GT level 1 makes the sum of mask pixels equal the islet area.
    DrawnIslets.save(images, gts, "v1", new int[][] {{60, 60, 40}, {150, 90, 50}}, 1);
    DrawnIslets.save(images, gts, "v2", new int[][] {{100, 75, 60}}, 1);
    Parameters.setPath(Key.IN_EVAL, images.getPath());
    Parameters.setPattern(Key.IN_EVAL, "");
    Parameters.setPath(Key.GT_DIR, gts.getPath());
    Parameters.setPattern(Key.GT_DIR, "");
    Parameters.setPath(Key.CLASSIFIER_NAME, model.getPath());

    JDialog dialog = DialogTrainingTest.open();
    try {
      Parameters.setPath(Key.OUTPUT_A, out.getPath()); // chosen in the open dialog
      DialogTrainingTest.click(dialog, StrDefs.EVALUATION);
      DialogTrainingTest.click(dialog, "Run");
    } finally {
      dialog.dispose();
    }
    assertTrue(waitFor(new File(out, "v2_EVAL.png")).exists());
    List<String> rows = Files.readAllLines(new File(out, "validation.csv").toPath());
    assertEquals(3, rows.size());
    for (int i = 1; i <= 2; i++) {
      ImageProcessor gt = IJ.openImage(new File(gts, "v" + i + "_gt.png").getPath()).getProcessor();
      int isletArea = 0;
      for (int p = 0; p < gt.getPixelCount(); p++) {
        isletArea += gt.get(p);
      }
      double[] counts = cells(rows.get(i));
      assertEquals("v" + i, rows.get(i).split(",")[0]);
      assertEquals(isletArea, counts[1] + counts[2], 0); // TP + FN
      assertEquals(gt.getPixelCount(), counts[0] + counts[1] + counts[2] + counts[3], 0);
      assertTrue("sensitivity " + counts[4], counts[4] > 0.95);
      assertTrue("specificity " + counts[5], counts[5] > 0.99);
    }
  }
}
