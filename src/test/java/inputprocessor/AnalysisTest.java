/*
 * Runs the analysis end to end on drawn islet images with a trained classifier and checks the
 * Ricordi CSV and the segmentations it writes. It also checks LIParamsEval directly on a results
 * table filled by hand.
 */
package inputprocessor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import ZalteTra.Key;
import ZalteTra.LIParamsEval;
import ZalteTra.Parameters;
import ZalteTra.RunningMode;
import ZalteTra.StrDefs;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.measure.ResultsTable;
import ij.process.ImageProcessor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AnalysisTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File out;

  @Before
  public void closeImages() {
    // Closes every image window so that images of an earlier test are not open during this one.
    WindowManager.closeAllWindows();
  }

  private void analyse(File images) throws Exception {
    // Set before anything can fail, so a test that expects an exception can still list this
    // folder.
    out = tmp.newFolder("out");
    Parameters.setPath(Key.IN_ANALYSIS, images.getPath());
    Parameters.setPattern(Key.IN_ANALYSIS, "");
    Parameters.setPath(Key.OUTPUT_A, out.getPath());
    Parameters.setPattern(Key.OUTPUT_A, "_seg");
    Parameters.dXpixNorm = DrawnIslets.PIXEL_SIZE;
    Parameters.thrDiam = 50;
    Parameters.resetGTLevels();
    // The Runnable cannot throw checked exceptions; the one caught on the event thread is kept
    // here and rethrown on the test thread.
    Exception[] thrown = new Exception[1];
    // as DialogTraining.runAnalysis, on the event thread
    SwingUtilities.invokeAndWait(() -> {
      try {
        ImagePlus img = new Processor(new Parameters(), RunningMode.ANALYSIS).getImg();
        new Analyzer(img, RunningMode.ANALYSIS).analyzer();
      } catch (Exception e) {
        thrown[0] = e;
      }
    });
    if (thrown[0] != null) {
      throw thrown[0];
    }
  }

  private static String[] classes(String row) {
    // The limit -1 keeps empty trailing cells; the cells after the general header columns are the
    // seven class counts.
    String[] cells = row.split(",", -1);
    return Arrays.copyOfRange(cells, StrDefs.CSV_GENERAL_HEADER.length, cells.length);
  }

  @Test
  public void analysisWritesSegmentationsAndIsletRows() throws Exception {
    Parameters.setPath(Key.CLASSIFIER_NAME, DrawnIslets.trainedClassifier(tmp.getRoot()).getPath());
    File images = tmp.newFolder("analysis");
    // at 4 µm per pixel: 30 px = 120 µm, 55 px = 220 µm, 20 px = 80 µm, 8 px = 32 µm < islet size
    DrawnIslets.save(images, tmp.getRoot(), "i1", new int[][] {{50, 50, 30}, {140, 90, 55}}, 255);
    DrawnIslets.save(images, tmp.getRoot(), "i2", new int[][] {{40, 40, 20}, {120, 80, 30}, {170, 30, 8}}, 255);
    analyse(images);

    List<String> rows = Files.readAllLines(new File(out, StrDefs.RICORDI_CSV).toPath());
    assertEquals(3, rows.size());
    assertEquals("i1", rows.get(1).split(",")[0]);
    // At 4 µm per pixel, i1 gives 120 µm (100-150) and 220 µm (200-250); i2 gives 80 µm (50-100),
    // 120 µm (100-150), and 32 µm, which is below 50 µm and counted nowhere.
    assertEquals("2", rows.get(1).split(",")[8]);
    assertArrayEquals(new String[] {"0", "1", "0", "1", "0", "0", "0"}, classes(rows.get(1)));
    assertEquals("2", rows.get(2).split(",")[8]);
    assertArrayEquals(new String[] {"1", "1", "0", "0", "0", "0", "0"}, classes(rows.get(2)));

    ImageProcessor seg = IJ.openImage(new File(out, "i1_seg.png").getPath()).getProcessor();
    // The centre of i1's large islet is 255 in the written segmentation, a background corner 0.
    assertEquals(255, seg.get(140, 90));
    assertEquals(0, seg.get(5, 5));

    // off the event thread too, analyzer() returns the segmented stack
    ImagePlus img = new Processor(new Parameters(), RunningMode.ANALYSIS).getImg();
    assertEquals(2, new Analyzer(img, RunningMode.VALIDATION).analyzer().getStackSize());
  }

  @Test
  public void missingClassifierGivesNoOutput() throws Exception {
    Parameters.setPath(Key.CLASSIFIER_NAME, new File(tmp.getRoot(), "none.model").getPath());
    File images = tmp.newFolder("analysis");
    DrawnIslets.save(images, tmp.getRoot(), "i1", new int[][] {{50, 50, 30}}, 255);
    try {
      analyse(images);
      fail("a missing classifier must throw");
    } catch (IOException e) {
      assertEquals(0, out.list().length);
    }
  }

  private static void islet(ResultsTable rt, int slice, double diameter, double major, double minor) {
    rt.incrementCounter();
    // The area of a circle of that diameter, so the circle diameter 2·sqrt(Area/π) in the
    // evaluation gives it back exactly.
    rt.addValue("Area", Math.PI * diameter * diameter / 4);
    rt.addValue("Major", major);
    rt.addValue("Minor", minor);
    rt.addValue("SliceNo", slice);
  }

  @Test
  public void isletClassesAndIEQFromTheResultsTable() {
    ResultsTable rt = ij.plugin.filter.Analyzer.getResultsTable();
    rt.reset();
    // 2 µm per pixel: 150 µm, 80 µm (an ellipse of 120 x 40 µm) in slice 0, 400 µm in slice 1
    islet(rt, 0, 75, 75, 75);
    islet(rt, 0, 40, 60, 20);
    islet(rt, 1, 200, 200, 200);
    // 2 µm per pixel at magnification 1 gives a scale of 2: diameters 150, 80 and 400 µm.
    LIParamsEval eval = new LIParamsEval(2f, 1);

    eval.paramsEval(0);
    eval.evaluateIEQ();
    assertEquals(2, eval.isletNo);
    // 150 µm sits on the 150 bound, class 2; 80 µm is class 0; slice 1 is left out.
    assertArrayEquals(new int[] {1, 0, 1, 0, 0, 0, 0}, eval.hDiam);
    // The 150 µm islet is one IEQ, both as a sphere and as a 150 x 150 spheroid.
    assertEquals(1 + Math.pow(80.0 / 150, 3), eval.totIEQSph, 1e-9);
    assertEquals(1 + 120.0 * 40 * 40 / Math.pow(150, 3), eval.totIEQEll, 1e-9);

    eval.paramsEval();
    assertEquals(3, eval.isletNo);
    // All slices: the 400 µm islet is above the last bound, 350, so it lands in class 6.
    assertArrayEquals(new int[] {1, 0, 1, 0, 0, 0, 1}, eval.hDiam);
  }
}
