/*
 * For each non-background label in the global GT map, thresholds a slice at exactly that grey
 * level and collects the particles through a private RoiManager. The particles go into the given
 * overlay in the label's colour, and each gets a results-table row with the image title, a
 * zero-based slice number and a Valid flag of 1. A sliceIdx of 0 scans every slice; a positive one
 * analyses only the image's current processor.
 */
package inputprocessor;

import ZalteTra.Parameters;

import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.measure.Measurements;
import ij.measure.ResultsTable;
import ij.plugin.filter.Analyzer;
import ij.plugin.filter.ParticleAnalyzer;
import ij.plugin.frame.RoiManager;
import ij.process.ImageProcessor;

import java.util.Set;

/*
 * Converts each labelled region of a GT/segmented stack into overlay ROIs
 * and records them in the results table.
 */
public class RoiGetter {

  private Overlay overlay;
  private ImagePlus binimg;
  private int sliceIdx = 0;
  private RoiManager manager;
  private ParticleAnalyzer analyzer;



  public RoiGetter(ImagePlus segmented, Overlay overlay, double thrDiam) {
    this(segmented, overlay, thrDiam, 0);
  }

  public RoiGetter(ImagePlus binimg, Overlay overlay, double thrDiam, int sliceIdx) {
    this.sliceIdx = sliceIdx;
    this.binimg = binimg;
    this.overlay = overlay;
    this.manager = new RoiManager(false);
    // Cleared before use, since each label's pass reads everything the manager holds.
    this.manager.reset();
    ParticleAnalyzer.setRoiManager(this.manager);
    // Minimum particle area in pixels is the area of a circle of diameter thrDiam, converted by
    // dXpixNorm. E.g. thrDiam 10 with dXpixNorm 0.5 gives a 20-pixel diameter and about 314
    // pixels; thrDiam 0 gives no lower limit.
    double areaThr = Math.PI * Math.pow((0.5 * thrDiam / Parameters.dXpixNorm), 2);
    // add particles to the ROI manager, include holes, show nothing
    int options = ParticleAnalyzer.ADD_TO_MANAGER | ParticleAnalyzer.INCLUDE_HOLES
        | ParticleAnalyzer.SHOW_NONE;
    int measurements = Measurements.AREA | Measurements.ELLIPSE;
    ResultsTable rt = Analyzer.getResultsTable();
    analyzer = new ParticleAnalyzer(options, measurements, rt, areaThr, Double.MAX_VALUE);
  }

  private void analyzer(ImagePlus img, ImageProcessor ip, Set<Parameters.GT> gtKeys, int sliceNo) {
    ResultsTable rt = Analyzer.getResultsTable();
    for (Parameters.GT gtLabel : gtKeys) {
      if (gtLabel == Parameters.GT.BG) {
        continue;
      }
      // Marks where this label's rows begin, so ROI i is matched to row rtIdx + i, e.g. counter 5
      // and 3 particles fill rows 5, 6 and 7.
      int rtIdx = rt.getCounter();
      int level = Parameters.gtMap.get(gtLabel);
      ip.setThreshold(level, level, ImageProcessor.NO_LUT_UPDATE);
      if (analyzer.analyze(img, ip)) {
        Roi[] rois = this.manager.getRoisAsArray();
        for (int i=0; i < rois.length; i++) {
          Roi roi = rois[i];
          roi.setStrokeColor(Parameters.gtColor.get(gtLabel));
          // The overlay position uses the one-based slice, while the table stores sliceNo - 1.
          roi.setPosition(sliceNo);
          roi.enableSubPixelResolution();
          overlay.add(roi);
        }
        for (int i = 0; i < rois.length; i++) {
          rt.setLabel(img.getTitle(), i+rtIdx);
          rt.setValue("SliceNo", i+rtIdx, sliceNo - 1);
          rt.setValue("Valid",i+rtIdx,1);
        }
        this.manager.reset(); // clear the manager for the next label
      }
    }
  }

  public void getRois() {
    ImageStack stack = binimg.getStack();
    Set<Parameters.GT> gtKeys = Parameters.gtMap.keySet();

    if (sliceIdx > 0) {
      ImageProcessor ip = binimg.getProcessor();
      analyzer(binimg, ip, gtKeys, sliceIdx);
    } else {
      // Stack indices are one-based, so slice idx + 1 is analysed and also passed as its position.
      for (int idx = 0; idx < stack.getSize(); idx++) {
        ImageProcessor ip = stack.getProcessor(idx + 1);
        analyzer(binimg, ip, gtKeys, idx + 1);
      }
    }
  }
}
