package inputprocessor;

import ZalteTra.Key;
import ZalteTra.Parameters;
import ZalteTra.RunningMode;

import ij.ImagePlus;
import ij.io.FileSaver;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;

import java.io.File;
import java.util.Random;

import javax.swing.JButton;

/** Test images: reddish islets (discs) on a light, slightly uneven background, with their GT masks;
 *  and a classifier trained on them as the Training mode does.
 */
public class DrawnIslets {
  public static final int WIDTH = 200;
  public static final int HEIGHT = 150;
  /** µm per pixel of the drawn images */
  public static final float PIXEL_SIZE = 4f;

  /** the RGB image of the discs {x, y, diameter} and its mask, islets at gtLevel */
  public static ImagePlus[] draw(String title, int[][] discs, int gtLevel) {
    // Seeded by the title, so a title always gives the same pixels.
    Random noise = new Random(title.hashCode());
    ColorProcessor rgb = new ColorProcessor(WIDTH, HEIGHT);
    ByteProcessor mask = new ByteProcessor(WIDTH, HEIGHT);
    for (int y = 0; y < HEIGHT; y++) {
      for (int x = 0; x < WIDTH; x++) {
        boolean islet = false;
        for (int[] d : discs) {
          // Integer arithmetic: a diameter of 55 gives 3025 / 4 = 756 as squared radius.
          islet |= (x - d[0]) * (x - d[0]) + (y - d[1]) * (y - d[1]) <= d[2] * d[2] / 4;
        }
        int[] colour = islet ? new int[] {170, 60, 55} : new int[] {235, 228, 215};
        // Darkens left to right, from 1 at x = 0 to about 0.88 at x = 199.
        double shade = 1 - 0.12 * x / WIDTH;
        int value = 0;
        for (int c : colour) {
          // Packs the channels as 0xRRGGBB, each clamped to 0..255 after noise.
          value = (value << 8) | Math.max(0, Math.min(255, (int) (c * shade + 5 * noise.nextGaussian())));
        }
        rgb.set(x, y, value);
        // Tests use 255 or 1 as gtLevel; 1 makes the mask's pixel sum its islet area.
        mask.set(x, y, islet ? gtLevel : 0);
      }
    }
    return new ImagePlus[] {new ImagePlus(title, rgb), new ImagePlus(title + "_gt", mask)};
  }

  /** draws the image and its mask into the folders as PNG files */
  public static void save(File images, File gts, String title, int[][] discs, int gtLevel) {
    ImagePlus[] drawn = draw(title, discs, gtLevel);
    new FileSaver(drawn[0]).saveAsPng(new File(images, title + ".png").getPath());
    // A GT name is the image title plus "_gt", so it holds the image name.
    new FileSaver(drawn[1]).saveAsPng(new File(gts, title + "_gt.png").getPath());
  }

  /** trains through Processor as DialogTraining does and waits until the classifier is saved */
  public static void train(File images, File gts, File model) throws Exception {
    Parameters.setPath(Key.IN_TRAINING, images.getPath());
    Parameters.setPattern(Key.IN_TRAINING, "");
    Parameters.setPath(Key.GT_DIR, gts.getPath());
    Parameters.setPattern(Key.GT_DIR, "");
    Parameters.setPath(Key.CLASSIFIER_NAME, model.getPath());
    // A static flag, set back to false once training ends.
    Parameters.resizeOnRead = true;
    Parameters.resetGTLevels();
    Processor processor = new Processor(new Parameters(), RunningMode.TRAINING);
    ImagePlus gt = processor.getGT();
    processor.getImg(gt.getStack().getSliceLabels());
    JButton run = new JButton("Run");
    // The test waits for wekaTrainer to enable this button once training is done.
    run.setEnabled(false);
    processor.wekaTrainer(processor.datasetForTraining(), run);
    // At most 1200 × 50 ms = 60 s; after that it goes on without failing.
    for (int wait = 0; !run.isEnabled() && wait < 1200; wait++) {
      Thread.sleep(50);
    }
    Parameters.resizeOnRead = false;
  }

  /** a classifier trained on two drawn images */
  public static File trainedClassifier(File dir) throws Exception {
    File images = new File(dir, "train");
    File gts = new File(dir, "train_gt");
    images.mkdirs();
    gts.mkdirs();
    save(images, gts, "t1", new int[][] {{50, 50, 40}, {140, 90, 70}}, 255);
    save(images, gts, "t2", new int[][] {{150, 40, 30}, {60, 100, 60}}, 255);
    File model = new File(dir, "islets.model");
    train(images, gts, model);
    return model;
  }
}
