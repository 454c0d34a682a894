package inputprocessor;

import ij.ImagePlus;
import ij.gui.Roi;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

/** Brings the images of a stack to the stack's size. */
public class StackUtils {
  private final Roi area;
  private final boolean resize;
  private final int width;
  private final int height;

  public StackUtils(Roi area, boolean resize, int width, int height) {
    this.area = area;
    this.resize = resize;
    this.width = width;
    this.height = height;
  }

  /** The area of the image scaled to width x height: RGB images averaged, label images
   *  by nearest neighbour so that no label values mix.
   */
  public ImageProcessor resize(ImagePlus img) {
    ImageProcessor ip = img.getProcessor();
    if (!resize) {
      return ip;
    }
    ip.setRoi(area);
    ImageProcessor cropped = ip.crop();
    boolean rgb = cropped instanceof ColorProcessor;
    cropped.setInterpolationMethod(rgb ? ImageProcessor.BILINEAR : ImageProcessor.NONE);
    return cropped.resize(width, height, rgb);
  }
}
