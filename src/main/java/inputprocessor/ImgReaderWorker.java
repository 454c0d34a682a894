/*
 * Reads the images of an ImageReader into one stack on a SwingWorker and installs that stack on
 * the target ImagePlus. The caller passes in the first image, already read, and doInBackground
 * pulls further images until the reader returns null. Only colour images are kept. When
 * ground-truth names are given, it either filters images by name or requires the counts to match.
 * Problems are only flagged while reading and are reported later in done().
 */
package inputprocessor;

import ZalteTra.Parameters;
import ZalteTra.StrDefs;

import genex.lib.imagereader.ImageReader;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Roi;
import ij.process.ColorProcessor;

import java.awt.Rectangle;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class ImgReaderWorker extends SwingWorker<Void, Integer> {

  private ImagePlus img;
  private ImagePlus input;
  private ImagePlus gt;
  private int wr;
  private int hr;
  private int nGTs;
  /**
   * Ground-truth names not yet matched; hasGTFile removes each one once an image claims it.
   */
  private List<String> gtNames = new LinkedList<String>();
  private boolean nFileError = false;
  /**
   * Set when a slice's size differs from the stack's; reading then stops and img is dropped.
   */
  private boolean dimsDiffer = false;
  private StackUtils sUtils;
  private boolean resize;
  private ImageReader imgReader;
  private Roi processingArea = null;

  public ImgReaderWorker(boolean resize, ImageReader imgReader, ImagePlus img, ImagePlus input) {
    this.img = img;
    this.input = input;
    this.resize = resize;
    this.imgReader = imgReader;
    if (resize) {
      processingArea = ResizeUtils.getSubsamplingRoi(input, Parameters.xSSampling,
          Parameters.ySSampling);
    }
    Rectangle bounds = ResizeUtils.getDims(input, resize);
    this.wr = bounds.width;
    this.hr = bounds.height;
    this.sUtils = new StackUtils(processingArea, resize, wr, hr);
  }


  public ImgReaderWorker(boolean resize, ImageReader imgReader, ImagePlus img, ImagePlus input,
      String[] names) {
    this(resize, imgReader, img, input);
    nGTs = names.length;
    for (int i = 0; i < nGTs; i++) {
      gtNames.add(names[i]);
    }
  }

  private boolean hasGTFile(String title) {
    return hasGTFile(title, true);
  }

  /**
   * Case-insensitive substring test: an entry matches when it contains the title, e.g. title
   * "Cell01" matches "gt_cell01.tif". The first match ends the scan and, with remove set, is
   * dropped so no later image can claim it. A null entry also ends the scan.
   */
  private boolean hasGTFile(String title, boolean remove) {
    boolean result = false;
    String lcTitle = title.toLowerCase();
    if (gtNames != null && !gtNames.isEmpty()) {
      for (Iterator<String> gtName = gtNames.iterator(); gtName.hasNext();) {
        String s = gtName.next();
        if (s == null) {
          break;
        }
        if (s.toLowerCase().contains(lcTitle)) {
          result = true;
          if (remove) {
            gtName.remove();
          }
          break;
        }
      }
    }
    return result;
  }

  /**
   * Returns null only on a dimension mismatch, which ends the read loop in doInBackground.
   */
  private ImageStack getInputSlice(ImagePlus input, ImageStack stack) {
    ImagePlus slice = new ImagePlus(input.getTitle(), input.getProcessor());
    if (resize) {
      slice.setProcessor(sUtils.resize(input));
    }
    try {
      stack.addSlice(slice.getTitle(), slice.getProcessor());
    } catch (IllegalArgumentException e) {
      if (e.getMessage().equals("Dimensions do not match")) {
        dimsDiffer = true;
        return null;
      }


    }
    return stack;
  }

  @Override
  protected Void doInBackground() throws Exception {
    ImageStack stack = new ImageStack(wr, hr);

    // This peek does not remove the name. The first image's title alone decides the mode for the
    // whole run, and the choice is stored globally in Parameters.
    if (hasGTFile(input.getTitle(), false)) {
      Parameters.gtFromImageName = true;
    } else {
      Parameters.gtFromImageName = false;
      int nImages = imgReader.getNImages();
      if (nGTs > 0 && nImages != nGTs) {
        nFileError = true;
        return null;
      }
    }
    while (input != null) {
      if (input.getProcessor() instanceof ColorProcessor) {
        if (Parameters.gtFromImageName) {
          if (hasGTFile(input.getTitle())) {
            stack = getInputSlice(input, stack);
          }
        } else {
          stack = getInputSlice(input, stack);
        }
        if (stack != null) {
          img.setStack(stack);
        }
      }
      if (stack != null) {
        input = imgReader.getImage();
      } else {
        input = null;
        img = null;
      }
    }
    return null;
  }

  @Override
  protected void process(List<Integer> nSlices) {
    // Shows the image when a published count equals 2, unless an error flag is set or img was
    // dropped.
    for (Iterator<Integer> it = nSlices.iterator(); it.hasNext();) {
      if (dimsDiffer || nFileError) {
        break;
      }
      if (it.next() == 2) {
        if (img != null) {
          img.show();
        } else {
          break;
        }
      }
    }
  }

  @Override
  protected void done() {
    // get() rethrows any failure of doInBackground as an ExecutionException; a cancellation is
    // ignored without output.
    try {
      get();
      if (nFileError) {
        IJ.error("Error", StrDefs.FILES_NOT_MATCH);
        return;
      }
      if (dimsDiffer) {
        IJ.error("Error: the dimensions of images in the directory differ!");
        return;
      }
      img.show();
    } catch (InterruptedException | ExecutionException | CancellationException e) {
      if (!(e instanceof CancellationException)) {
        e.printStackTrace();
      }
    }
  }

  /**
   * run() executes doInBackground synchronously on the calling thread, so img is the finished
   * stack, or null after a size mismatch.
   */
  public ImagePlus getImg() {
    run();
    return img;
  }
}
