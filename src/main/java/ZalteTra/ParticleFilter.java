package ZalteTra;

/** Size filter of the segmented particles: pixel size along x and y [µm] and optical
 *  magnification of the images.
 */
public class ParticleFilter {
  private final double dx;
  private final double dy;
  private final double magnif;

  public ParticleFilter(double dx, double dy, double magnif) {
    this.dx = dx;
    this.dy = dy;
    this.magnif = magnif;
  }
}
