package ZalteTra;

import ij.measure.ResultsTable;
import ij.plugin.filter.Analyzer;

import java.util.ArrayList;
import java.util.List;

/** Islet count, Ricordi diameter histogram and islet equivalents (IEQ) of the islets that
 *  RoiGetter measured into the results table (Area and fitted ellipse in pixels, SliceNo).
 */
public class LIParamsEval {
  /** diameter of the islet of one IEQ [µm] */
  private static final double IEQ_DIAMETER = 150;

  public int isletNo;
  /** islets per Ricordi class of Parameters.isletX */
  public int[] hDiam;
  public double totIEQEll;
  public double totIEQSph;

  /** µm per pixel */
  private final double scale;
  /** diameter, major and minor axis [µm] of the islets of the last evaluation */
  private final List<double[]> islets = new ArrayList<>();

  public LIParamsEval(float dXpixNorm, double optMagnif) {
    this.scale = dXpixNorm / optMagnif;
  }

  /** evaluates the islets of one slice (SliceNo, from 0) */
  public void paramsEval(int slice) {
    evaluate(slice);
  }

  /** evaluates the islets of all slices */
  public void paramsEval() {
    evaluate(-1);
  }

  private void evaluate(int slice) {
    ResultsTable rt = Analyzer.getResultsTable();
    int[] bounds = Parameters.isletX;
    hDiam = new int[bounds.length];
    islets.clear();
    for (int row = 0; row < rt.size(); row++) {
      if (slice >= 0 && (int) rt.getValue("SliceNo", row) != slice) {
        continue;
      }
      // diameter of the circle of the islet's area
      double diameter = 2 * Math.sqrt(rt.getValue("Area", row) / Math.PI) * scale;
      islets.add(new double[] {diameter, rt.getValue("Major", row) * scale,
          rt.getValue("Minor", row) * scale});
      for (int k = bounds.length - 1; k >= 0; k--) {
        if (diameter >= bounds[k]) {
          hDiam[k]++;
          break;
        }
      }
    }
    isletNo = islets.size();
  }

  /** IEQ: the islets' volumes over that of a sphere of 150 µm, as prolate spheroids of the fitted
   *  ellipses and as spheres of their diameters.
   */
  public void evaluateIEQ() {
    double unit = Math.pow(IEQ_DIAMETER, 3);
    totIEQEll = 0;
    totIEQSph = 0;
    for (double[] islet : islets) {
      totIEQSph += Math.pow(islet[0], 3) / unit;
      totIEQEll += islet[1] * islet[2] * islet[2] / unit;
    }
  }
}
