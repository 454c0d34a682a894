package inputprocessor;

import ZalteTra.Key;
import ZalteTra.Parameters;

import genex.lib.imagereader.FileImgReader;
import genex.lib.imagereader.ImageReader;

import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Roi;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/** Reads the ground truth label images of GT_DIR that match its pattern as one 8-bit stack;
 *  the slice labels are the file names without extension.
 */
public class GTReader extends SwingWorker<ImagePlus, Void> {
  private final boolean resize;

  public GTReader(Parameters params, boolean resize) {
    this.resize = resize;
  }

  @Override
  protected ImagePlus doInBackground() throws Exception {
    // With no exclusions and ignoreCase on, every file matching the GT_DIR pattern is read.
    ImageReader reader = new FileImgReader(Parameters.getData(Key.GT_DIR), null, new ArrayList<String>(), true);
    ImagePlus input = reader.getImage();
    // No GT file opened: null rather than an empty stack.
    if (input == null) {
      return null;
    }
    // The first image fixes the area and size used for every slice.
    Roi area = resize ? ResizeUtils.getSubsamplingRoi(input, Parameters.xSSampling, Parameters.ySSampling) : null;
    Rectangle dims = ResizeUtils.getDims(input, resize);
    StackUtils sUtils = new StackUtils(area, resize, dims.width, dims.height);
    // as many labels as GT files: the stack's labels name them
    ImageStack stack = new ImageStack(dims.width, dims.height, reader.getNImages());
    int last = 0;
    // Slice indices of ImageStack start at 1.
    for (int n = 1; input != null && !isCancelled(); n++, input = reader.getImage()) {
      stack.setProcessor(sUtils.resize(input).convertToByte(false), n);
      stack.setSliceLabel(input.getTitle(), n);
      last = n;
    }
    // This also drops the slices left unfilled after a cancel.
    while (stack.getSize() > last) { // the slices of files that did not open
      stack.deleteLastSlice();
    }
    return new ImagePlus("GT", stack);
  }

  /** the GT stack, once it is read */
  public ImagePlus getGT() {
    try {
      return get();
    } catch (InterruptedException | ExecutionException | CancellationException e) {
      e.printStackTrace();
      return null;
    }
  }

  @Override
  protected void done() {
    // Only so that an exception of doInBackground is printed; the result is fetched again by
    // callers.
    getGT();
  }
}
