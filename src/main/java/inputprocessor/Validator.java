/*
 * Scores a segmented image stack against a ground-truth stack, slice by slice, as a per-pixel
 * islet classification. For each slice, compare labels every pixel as TP, FN, FP or TN and paints
 * a colour map, evalStats turns the counts into rates, and csvData writes one CSV row. The
 * counters and rates are instance fields shared by these steps, so each slice must run compare,
 * then evalStats, then csvData, in that order. Colour maps are saved on a background worker and
 * also collected into the stack that getValidation returns.
 */
package inputprocessor;

import ZalteTra.Key;
import ZalteTra.Parameters;
import ZalteTra.util.ResultWriter;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;
import ij.process.ImageStatistics;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;
import org.supercsv.cellprocessor.constraint.NotNull;
import org.supercsv.cellprocessor.ift.CellProcessor;

/*
 * Classe utilizzata per la valutazione statistica dell'algoritmo nei
 * confronti di una GT di riferimento
 * Doppia mappa, tra la costante associata a ciascun label di Parameters e
 * Le istanze univoche di class Parameters
 */
public class Validator {

  private ImagePlus gt;
  private ImagePlus segmented;
  /**
   * Maps each label to its pixel value. compare uses getKey for the reverse lookup from pixel
   * value to label, so a value with no mapping yields null.
   */
  private BidiMap<Parameters.GT, Integer> gtMap = new DualHashBidiMap<Parameters.GT, Integer>();
  private BidiMap<Parameters.GT, Integer> segMap = new DualHashBidiMap<Parameters.GT, Integer>();

  private int tp;
  private int tn;
  private int fp;
  private int fn;

  private double sens;
  private double spec;
  private double acc; // accuracy
  private double balAcc; // balanced accuracy
  private double prec; // precision
  private double aseg;
  private double agt;
  private double relSegGT;
  private double absErr; // errore assoluto

  String[] csvHeader =
      new String[] {"Image", "Classifier", "FP", "TP", "FN", "TN", "Sens", "Spec", "Acc", "BallAcc",
          "Prec", "AS", "GT"};


  // Classe swingworker per il salvataggio file
  private class MapSaver extends SwingWorker<Void, Void> {

    /**
     * This processor is the same one added to the validation stack; nothing changes it after it is
     * handed over.
     */
    private ColorProcessor cp;
    private String title;

    public MapSaver(ColorProcessor cp, String title) {
      this.cp = cp;
      this.title = title;
    }

    @Override
    protected Void doInBackground() throws Exception {
      ImagePlus img = new ImagePlus(title, cp);
      ResultWriter.saveImage(img, Key.VALIDATION);
      return null;
    }

    @Override
    protected void done() {
      // get rethrows any exception from doInBackground, so a failed save is printed here instead
      // of passing silently.
      try {
        get();
      } catch (InterruptedException | ExecutionException e) {
        e.printStackTrace();
      }
    }
  }

  public Validator(ImagePlus gt, ImagePlus segmented) {
    if (segmented == null) {
      IJ.log("segmented null");
    } else {
      IJ.log("segmented OK");
    }
    if (gt == null) {
      IJ.log("gt null");
    } else {
      IJ.log("gt OK");
    }
    this.gt = gt;
    this.segmented = segmented;

    // The levels are reset before both maps copy the shared Parameters.gtMap, so each Validator
    // starts from the same label values.
    Parameters.resetGTLevels();
    gtMap.putAll(Parameters.gtMap);
    segMap.putAll(Parameters.gtMap);
    // if GT has exocrine, segmented may not
    ImageStatistics stats = gt.getStatistics();
    // A maximum of 1 means the ground truth has only background and islets. EXO is dropped and ISL
    // is rebound to 1; in a DualHashBidiMap this also removes any other label already bound to 1,
    // so a ground-truth value of 1 reads as islet.
    if (stats.max == 1.0) { // only background and islets
      gtMap.remove(Parameters.GT.EXO);
      gtMap.put(Parameters.GT.ISL, 1);
    }
  }

  /**
   * Loops over the segmented image's size but builds the output at the ground truth's size, so
   * both must match. Any label other than ISL, including null for an unmapped value, counts as
   * negative.
   */
  private ColorProcessor compare(ImageProcessor ip, ImageProcessor gt) {
    ColorProcessor r = new ColorProcessor(gt.getWidth(), gt.getHeight());
    tp = 0;
    tn = 0;
    fp = 0;
    fn = 0;
    for (int i = 0; i < ip.getWidth(); i++) {
      for (int j = 0; j < ip.getHeight(); j++) {
        Parameters.GT lip = segMap.getKey(ip.get(i, j));
        Parameters.GT lgt = gtMap.getKey(gt.get(i, j));

        if (lgt == Parameters.GT.ISL) { // positives
          if (lip == Parameters.GT.ISL) {
            r.putPixel(i, j, Parameters.tp);
            tp++;
          } else {
            r.putPixel(i, j, Parameters.fn);
            fn++;
          }
        } else { // negatives
          if (lip == Parameters.GT.ISL) {
            r.putPixel(i, j, Parameters.fp);
            fp++;
          } else {
            r.putPixel(i, j, Parameters.tn);
            tn++;
          }
        }
      }
    }
    return r;
  }

  /**
   * Makes one NotNull check per header column, so every value csvData returns must be non-null.
   */
  private CellProcessor[] cellProcessors() {
    List<String> header = Arrays.asList(csvHeader);
    CellProcessor[] processor = new CellProcessor[header.size()];
    for (int i = 0; i < processor.length; i++) {
      processor[i] = new NotNull();
    }
    return processor;
  }

  // remember the order must be the same as the header!!!
  private List<Object> csvData(String title) {
    List<Object> list = new ArrayList<>();
    list.add(title);
    // The Classifier column holds only the file name of the configured classifier path.
    String classifier = Paths.get(Parameters.getPath(Key.CLASSIFIER_NAME)).getFileName().toString();
    list.add(classifier);
    list.add(fp);
    list.add(tp);
    list.add(fn);
    list.add(tn);
    list.add(sens);
    list.add(spec);
    list.add(acc);
    list.add(balAcc);
    list.add(prec);
    list.add(aseg);
    list.add(agt);
    return list;
  }

  /**
   * The numerators are cast to double, so an empty class gives NaN rather than an exception. For
   * example, tp=80, fn=20, fp=10, tn=890 gives sens 0.8, spec 0.989, acc 0.97, balAcc 0.894, prec
   * 0.889, relSegGT 0.9 and absErr 0.1.
   */
  void evalStats() {
    sens = (double) tp / (tp + fn);
    spec = (double) tn / (fp + tn);
    acc = (double) (tp + tn) / (tp + tn + fp + fn);
    balAcc = (sens + spec) / 2;
    aseg = tp + fp;
    agt = tp + fn;
    prec = (double) tp / (tp + fp);
    relSegGT = (double) (tp + fp) / (tp + fn);
    absErr = Math.abs((double) (fp - fn) / (tp + fn));

  }

  public ImagePlus getValidation() {
    // si assume che non ci sia risizing tra immagine GT ed immagine segmentata
    int nSlices = segmented.getStack().getSize();
    ImageStack stack = new ImageStack(gt.getWidth(), gt.getHeight());
    ImageStack sSeg = segmented.getStack();
    ImageStack sGT = gt.getStack();
    // The header is written once, before the loop; each slice then appends a row to the same file.
    ResultWriter.csvHeader(Arrays.asList(csvHeader), Key.VALIDATION, "validation.csv");

    for (int i = 0; i < nSlices; i++) {
      // Stack slices are 1-based, hence i + 1.
      ImageProcessor ipGT = sGT.getProcessor(i + 1);
      ImageProcessor ipSeg = sSeg.getProcessor(i + 1);
      ColorProcessor cp = compare(ipSeg, ipGT);

      String title = sSeg.getSliceLabel(i + 1);

      stack.addSlice(title, cp);
      new MapSaver(cp, title).execute();
      evalStats();
      ResultWriter.csvWrite(cellProcessors(), csvData(title), Key.VALIDATION, "validation.csv");
    }
    return new ImagePlus(segmented.getTitle(), stack);
  }

}
