/*
 * Rebuilds an RGB image from a three-slice float stack of luminance, blue and red in 0..1, solving
 * green from the luminance weights of LBR.
 */
package ZalteTra.util;

import ij.ImageStack;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

/** Turns the normalized feature stack (luminance, blue, red in 0..1) back into an RGB image. */
public class RGB2Img {

  public static ImageProcessor stack2color(ImageStack stack) {
    float[] l = (float[]) stack.getPixels(1);
    float[] b = (float[]) stack.getPixels(2);
    float[] r = (float[]) stack.getPixels(3);
    ColorProcessor cp = new ColorProcessor(stack.getWidth(), stack.getHeight());
    double[] w = LBR.WEIGHTS;
    for (int i = 0; i < l.length; i++) {
      int red = to8bit(r[i]);
      int blue = to8bit(b[i]);
      // Solves 255·l = 0.299·red + 0.587·green + 0.114·blue for green; with l = 0.5 and red = blue
      // = 128 this gives (127.5 − 38.272 − 14.592) / 0.587 ≈ 127.
      int green = (int) Math.round((255 * l[i] - w[0] * red - w[2] * blue) / w[1]);
      cp.set(i, (red << 16) | (Math.max(0, Math.min(255, green)) << 8) | blue);
    }
    return cp;
  }

  private static int to8bit(float value) {
    return Math.max(0, Math.min(255, Math.round(255 * value)));
  }
}
