/*
 * Checks the training path: a classifier trained on drawn islet images and read back from its
 * saved file must mark new drawn islets as their mask does, RoiGetter must give one ROI and one
 * results row for each GT region whatever its grey level, and reading training images must pair GT
 * files with images by name or, failing that, by equal count. The tests share static Parameters
 * and ImageJ's global windows and results table, so each sets the state it relies on.
 */
package inputprocessor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ZalteTra.Key;
import ZalteTra.Parameters;
import ZalteTra.RunningMode;
import ZalteTra.StrDefs;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.OvalRoi;
import ij.gui.Overlay;
import ij.measure.ResultsTable;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Arrays;

import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import segmentation.GCSegmenter;

import weka.classifiers.AbstractClassifier;

public class TrainingTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Before
  public void closeImages() {
    WindowManager.closeAllWindows();
  }

  @Test
  public void savedClassifierSeparatesIsletsFromBackground() throws Exception {
    File model = DrawnIslets.trainedClassifier(tmp.getRoot());
    AbstractClassifier classifier;
    try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(model))) {
      classifier = (AbstractClassifier) in.readObject();
    }
    ImagePlus[] drawn = DrawnIslets.draw("new", new int[][] {{70, 70, 50}, {150, 60, 36}}, 255);
    ImageNormalizerWorker normalizer = new ImageNormalizerWorker(drawn[0]);
    normalizer.run();
    ImageProcessor seg = new GCSegmenter(classifier, DrawnIslets.WIDTH, DrawnIslets.HEIGHT)
        .getSegmentationOfFloatStack(normalizer.getResult().get(0)).getProcessor();
    ImageProcessor mask = drawn[1].getProcessor();
    int agree = 0;
    for (int p = 0; p < mask.getPixelCount(); p++) {
      // Islets are 0 in the segmentation and 255 in the mask, so a pixel agrees when both or
      // neither mark it; on 200 x 150 pixels more than 29,100 of 30,000 must agree.
      agree += (seg.get(p) == 0) == (mask.get(p) == 255) ? 1 : 0;
    }
    assertTrue("agreement " + agree, agree > 0.97 * mask.getPixelCount());
  }

  @Test
  public void eachGTLabelsRowsAreItsOwn() {
    ByteProcessor gt = new ByteProcessor(60, 40);
    gt.setValue(255);
    gt.fill(new OvalRoi(5, 5, 20, 20));
    gt.setValue(128);
    gt.fill(new OvalRoi(35, 5, 20, 20));
    Parameters.resetGTLevels();
    Parameters.dXpixNorm = 1;
    ResultsTable rt = ij.plugin.filter.Analyzer.getResultsTable();
    // The results table is global ImageJ state, so it is cleared before the two rows are counted.
    rt.reset();
    Overlay overlay = new Overlay();
    new RoiGetter(new ImagePlus("g", gt), overlay, 0).getRois();
    assertEquals(2, overlay.size());
    assertEquals(2, rt.size());
    for (int row = 0; row < 2; row++) {
      assertEquals("g", rt.getLabel(row));
      assertEquals(1, rt.getValue("Valid", row), 0);
    }
  }

  private ImagePlus readTrainingImages(File images, File gts) throws Exception {
    Parameters.setPath(Key.IN_TRAINING, images.getPath());
    Parameters.setPath(Key.GT_DIR, gts.getPath());
    Parameters.resizeOnRead = true;
    ImagePlus[] img = new ImagePlus[1];
    // Runs on the Swing event thread and waits for it; the array carries the image out of the
    // lambda, and it stays null when the files cannot be paired.
    SwingUtilities.invokeAndWait(() -> { // as the Run button reads them
      WindowManager.closeAllWindows();
      Processor processor = new Processor(new Parameters(), RunningMode.TRAINING);
      img[0] = processor.getImg(processor.getGT().getStack().getSliceLabels());
    });
    // resizeOnRead is static, so it is switched off again for later tests.
    Parameters.resizeOnRead = false;
    return img[0];
  }

  @Test
  public void gtFilesPairByNameOrElseByCount() throws Exception {
    File images = tmp.newFolder("images");
    File gts = tmp.newFolder("labels");
    int[][] disc = {{100, 75, 40}};
    DrawnIslets.save(images, gts, "a", disc, 255);
    DrawnIslets.save(images, tmp.getRoot(), "b", disc, 255);
    // GT names hold the image names: only the images with a GT are read
    assertEquals(1, readTrainingImages(images, gts).getStackSize());

    // names do not match and the counts differ
    new File(gts, "a_gt.png").renameTo(new File(gts, "x_gt.png"));
    // Drops any earlier error message so the assertion below sees only the one this read leaves.
    IJ.getErrorMessage();
    // a.png and b.png against x_gt.png alone: neither names nor counts match, so nothing is read.
    assertNull(readTrainingImages(images, gts));
    assertEquals(StrDefs.FILES_NOT_MATCH, IJ.getErrorMessage());

    // names do not match, the counts do: the images are read in order
    DrawnIslets.save(tmp.getRoot(), gts, "y", disc, 255);
    ImagePlus img = readTrainingImages(images, gts);
    // x_gt.png and y_gt.png against a.png and b.png: the counts match, so images pair in order;
    // only two labels are compared since the label array can be longer than the stack.
    assertArrayEquals(new String[] {"a", "b"}, Arrays.copyOf(img.getStack().getSliceLabels(), 2));
    assertEquals(2, img.getStackSize());
  }
}
