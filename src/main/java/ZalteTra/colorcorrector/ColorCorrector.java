package ZalteTra.colorcorrector;

import ZalteTra.Parameters;
import ZalteTra.util.LBR;

import ij.ImageStack;
import ij.process.FloatProcessor;

/** Normalizes the background-corrected channels to 0..1 with the same background level in each
 *  (white for a light background), which removes the colour cast: the feature stack that the
 *  classifier sees (slices L, B, R).
 */
public class ColorCorrector {

  public ImageStack normalize(LBR lbr) {
    float offset = Parameters.lightBackground ? lbr.range : 0f;
    ImageStack stack = new ImageStack(lbr.l.getWidth(), lbr.l.getHeight());
    String[] names = {"L", "B", "R"};
    FloatProcessor[] channels = {lbr.l, lbr.b, lbr.r};
    for (int c = 0; c < channels.length; c++) {
      float[] in = (float[]) channels[c].getPixels();
      float[] out = new float[in.length];
      for (int i = 0; i < in.length; i++) {
        out[i] = Math.max(0f, Math.min(1f, (in[i] + offset) / lbr.range));
      }
      stack.addSlice(names[c], new FloatProcessor(channels[c].getWidth(), channels[c].getHeight(), out));
    }
    return stack;
  }
}
