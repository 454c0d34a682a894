package ZalteTra.bgcorrector;

import ZalteTra.util.LBR;

import ij.plugin.filter.BackgroundSubtracter;
import ij.process.FloatProcessor;

/** ImageJ's sliding paraboloid background subtraction on each channel: afterwards the background
 *  of every channel is 0, the objects are below it (light background) or above it.
 */
public class ParaboloidCorrector implements BGCorrector {
  private final double radius;
  private final boolean lightBackground;
  private final boolean presmoothing;

  public ParaboloidCorrector(double radius, boolean lightBackground, boolean presmoothing) {
    this.radius = radius;
    this.lightBackground = lightBackground;
    this.presmoothing = presmoothing;
  }

  @Override
  public LBR correct(LBR lbr) {
    for (FloatProcessor fp : new FloatProcessor[] {lbr.l, lbr.b, lbr.r}) {
      new BackgroundSubtracter().rollingBallBackground(fp, radius, false, lightBackground, true,
          presmoothing, true);
    }
    return lbr;
  }
}
