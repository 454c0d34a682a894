package inputprocessor;

import ZalteTra.Parameters;

import ij.ImagePlus;
import ij.gui.Roi;

import java.awt.Rectangle;

/** Sizes of the subsampled images that training reads. */
public class ResizeUtils {

  /** the part of the image whose sides are whole multiples of the subsampling */
  public static Roi getSubsamplingRoi(ImagePlus img, int xs, int ys) {
    return new Roi(0, 0, img.getWidth() / xs * xs, img.getHeight() / ys * ys);
  }

  /** the size of the image as it is read: subsampled by Parameters.xSSampling x ySSampling with resize */
  public static Rectangle getDims(ImagePlus img, boolean resize) {
    if (resize) {
      return new Rectangle(img.getWidth() / Parameters.xSSampling, img.getHeight() / Parameters.ySSampling);
    }
    return new Rectangle(img.getWidth(), img.getHeight());
  }
}
