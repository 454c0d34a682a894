/*
 * Builds, in a SwingWorker off the event thread, one normalized image per slice of an RGB stack.
 * Each slice becomes LBR channels at 0..255, has its paraboloid background subtracted and is
 * scaled to a 0..1 L/B/R float stack titled with the slice label. The Parameters fields are read
 * when doInBackground starts.
 */
package inputprocessor;

import ZalteTra.Parameters;
import ZalteTra.bgcorrector.BGCorrector;
import ZalteTra.bgcorrector.ParaboloidCorrector;
import ZalteTra.colorcorrector.ColorCorrector;
import ZalteTra.util.LBR;

import ij.ImagePlus;
import ij.ImageStack;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/** The feature stack of every slice of an RGB stack, normalized as AnalyzerWorker does. */
public class ImageNormalizerWorker extends SwingWorker<List<ImagePlus>, Void> {
  private final ImagePlus img;

  public ImageNormalizerWorker(ImagePlus img) {
    this.img = img;
  }

  @Override
  protected List<ImagePlus> doInBackground() throws Exception {
    BGCorrector bgCorrector = new ParaboloidCorrector(Parameters.bgRadius, Parameters.lightBackground,
        Parameters.bgPresmoothing);
    ColorCorrector colCorrector = new ColorCorrector();
    ImageStack stackIn = img.getStack();
    List<ImagePlus> result = new ArrayList<>();
    // The cancel check runs before each slice, so a cancel takes effect only after the current
    // slice finishes.
    for (int idx = 1; idx <= stackIn.getSize() && !isCancelled(); idx++) {
      // With normalize false the range stays 255, and ColorCorrector uses it as both the offset
      // and the divisor.
      LBR lbr = new LBR(stackIn.getProcessor(idx), Parameters.inventBlue, false);
      ImageStack normalized = colCorrector.normalize(bgCorrector.correct(lbr));
      result.add(new ImagePlus(stackIn.getSliceLabel(idx), normalized));
    }
    return result;
  }

  /** the normalized images, once they are ready */
  public List<ImagePlus> getResult() {
    try {
      // get() blocks until doInBackground ends; interruption, an exception or cancellation prints
      // the trace and yields null, so callers must check for null.
      return get();
    } catch (InterruptedException | ExecutionException | CancellationException e) {
      e.printStackTrace();
      return null;
    }
  }
}
