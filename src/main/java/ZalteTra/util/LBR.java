package ZalteTra.util;

import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

/** The luminance, blue and red channels of one RGB image as float images. */
public class LBR {
  /** weights of red, green and blue in the luminance */
  public static final double[] WEIGHTS = {0.299, 0.587, 0.114};

  public FloatProcessor l;
  public FloatProcessor b;
  public FloatProcessor r;
  /** the white level: 255, or 1 when normalized */
  public final float range;

  /**
   * @param rgb - the RGB image
   * @param inventBlue - the blue channel is taken from the green one (images without blue)
   * @param normalize - the channels are scaled to 0..1
   */
  public LBR(ImageProcessor rgb, boolean inventBlue, boolean normalize) {
    ColorProcessor cp = (ColorProcessor) rgb;
    range = normalize ? 1f : 255f;
    float scale = range / 255f;
    r = channel(cp, 0, scale);
    FloatProcessor g = channel(cp, 1, scale);
    b = inventBlue ? (FloatProcessor) g.duplicate() : channel(cp, 2, scale);
    float[] pl = new float[r.getPixelCount()];
    float[] pr = (float[]) r.getPixels();
    float[] pg = (float[]) g.getPixels();
    float[] pb = (float[]) b.getPixels();
    for (int i = 0; i < pl.length; i++) {
      pl[i] = (float) (WEIGHTS[0] * pr[i] + WEIGHTS[1] * pg[i] + WEIGHTS[2] * pb[i]);
    }
    l = new FloatProcessor(cp.getWidth(), cp.getHeight(), pl);
  }

  private static FloatProcessor channel(ColorProcessor cp, int channel, float scale) {
    FloatProcessor fp = cp.toFloat(channel, null);
    fp.multiply(scale);
    return fp;
  }
}
