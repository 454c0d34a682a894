/*
 * Segments every slice of an image stack with a trained classifier and, in analysis mode, measures
 * islets and writes one CSV row per slice. doInBackground corrects the background and colour of
 * each slice, segments it, inverts the result into an output stack and saves it. In analysis mode
 * it also collects regions into the image overlay and evaluates per-slice and total parameters. It
 * leaves histogram counts in hRic, which done() later charts. The constructor prepares the shared
 * ImageJ results table and, in analysis mode, writes the CSV header and hooks an overlay toggle
 * onto the image canvas.
 */
package inputprocessor;

import ZalteTra.Key;
import ZalteTra.LIParamsEval;
import ZalteTra.Parameters;
import ZalteTra.ParticleFilter;
import ZalteTra.RicordiHistogram;
import ZalteTra.RunningMode;
import ZalteTra.StrDefs;
import ZalteTra.bgcorrector.BGCorrector;
import ZalteTra.bgcorrector.ParaboloidCorrector;
import ZalteTra.colorcorrector.ColorCorrector;
import ZalteTra.util.LBR;
import ZalteTra.util.RGB2Img;
import ZalteTra.util.ResultWriter;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.ImageCanvas;
import ij.gui.Overlay;
import ij.gui.Toolbar;
import ij.measure.ResultsTable;
import ij.process.ImageProcessor;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JFrame;
import javax.swing.SwingWorker;

import org.knowm.xchart.CategoryChart;
import org.knowm.xchart.CategoryChartBuilder;
import org.knowm.xchart.XChartPanel;
import org.knowm.xchart.demo.charts.ExampleChart;
import org.knowm.xchart.style.CategoryStyler;
import org.supercsv.cellprocessor.FmtDate;
import org.supercsv.cellprocessor.constraint.NotNull;
import org.supercsv.cellprocessor.ift.CellProcessor;

import segmentation.GCSegmenter;

import weka.classifiers.AbstractClassifier;

public class AnalyzerWorker extends SwingWorker<ImagePlus, Void>{
  /**
   * Set by doInBackground and set again from get() in done. It is read through getSegmented.
   */
  ImagePlus result;
  private final ImagePlus img;
  
  /**
   * Collects one inverted segmentation per processed slice. Its size ties every added slice to the
   * input width and height.
   */
  private ImageStack stackOut;
  private final BGCorrector bgCorrector = new ParaboloidCorrector(Parameters.bgRadius,
                                               Parameters.lightBackground,
                                                     Parameters.bgPresmoothing);
  private final ColorCorrector colCorrector = new ColorCorrector();
  private final ParticleFilter filter = new ParticleFilter(Parameters.dXpixNorm,
                                            Parameters.dXpixNorm, Parameters.optMagnif);
  private final int nSlices;
  private AbstractClassifier classifier;
  private final int width;
  private final int height;
  /**
   * Counts per diameter class, taken from the parameter evaluator. It is only assigned in analysis
   * mode, which is also the only mode that charts it.
   */
  private int[] hRic;
  private final RunningMode mode;
  private int cnt = 0;
  
  private ImageCanvas canvas;

  public AnalyzerWorker(ImagePlus img, AbstractClassifier classifier, RunningMode mode) {
    // Both the image and the classifier are required. A null in either stops construction before
    // any state is set.
    if (img == null || classifier == null) throw new IllegalArgumentException("input parameter equal to null");
    this.img = img;
    this.width = img.getWidth();
    this.height = img.getHeight();
    this.stackOut = new ImageStack(this.width, this.height);
    this.classifier = classifier;
    this.mode = mode;
    this.nSlices = img.getNSlices();
    if (mode == RunningMode.ANALYSIS) {
      canvas = img.getCanvas();
      canvas.addMouseListener(mouseAdapter);
    }
    // Reuses the shared ImageJ results table when one exists, and otherwise installs a new one, so
    // later lookups find a table.
    ResultsTable rt = ij.plugin.filter.Analyzer.getResultsTable();
    if (rt == null) rt = new ResultsTable();
    rt.setDefaultHeadings();
    ij.plugin.filter.Analyzer.setResultsTable(rt);
    
    // The header is written once per worker, before any row that doInBackground writes.
    if (mode == RunningMode.ANALYSIS) csvWriteHeader();
  }
  
  private void csvWriteHeader() {
    List<String> riccHeader = RicordiHistogram.getRicordiLabels();
    List<String> header = Stream.concat(Arrays.stream(StrDefs.CSV_GENERAL_HEADER),
                              riccHeader.stream()).collect(Collectors.toList());
    ResultWriter.csvHeader(header);
  }

  /** The file writing tool SuperCSV needs to get information on the customized header
   *  and thus every csv representation.
   */
  private CellProcessor[] csvCellProcessors() {
    List<String> riccHeader = RicordiHistogram.getRicordiLabels();
    List<String> header = Stream.concat(Arrays.stream(StrDefs.CSV_GENERAL_HEADER),
        riccHeader.stream()).collect(Collectors.toList());
    // All records are mandatory.
    // See supercsv.cellprocessors.constraint for more options
    CellProcessor[] processor = new CellProcessor[header.size()];
    // Every column is mandatory. Columns 1 and 2 then switch to formatters because csvData puts
    // the same Date object at both positions: column 1 renders day.month.year and column 2 renders
    // hour:minute.
    for (int i = 0 ; i < processor.length ; ++i) processor[i] = new NotNull();
    processor[1] = new FmtDate("dd.MM.yyyy");
    processor[2] = new FmtDate("HH:mm");
    return processor;
  }
  
  /**
   * 
   * @param title the image name
   * @param params
   */
  private List<Object> csvData(String title, LIParamsEval params) {
    List<Object> list = new ArrayList<>();
    list.add(title);            /**< the image name   */
    Date date = new Date();
    list.add(date);
    list.add(date);
    
    Path p = Paths.get(Parameters.getPath(Key.CLASSIFIER_NAME));
    // Only the classifier file name, not its directory, goes into the row.
    list.add(p.getFileName().toString());
    list.add(Parameters.note);
    list.add(Parameters.dXpixNorm);              /**< scaling factor   */
    list.add(Parameters.note);
    list.add(Parameters.operator);
    
    list.add(params.isletNo);
    
    // Totals are evaluated here so that the two IEQ values read next reflect the islets collected
    // so far.
    params.evaluateIEQ();
    list.add(params.totIEQEll);
    list.add(params.totIEQSph);

    // One column per diameter class follows the fixed columns, matching the Ricordi labels
    // appended to the header.
    for(int diameter: params.hDiam) list.add(diameter);

    return list;
  }

  /** Performs image segmentation and extracts shape parameters on a background thread.
   */
  @Override
  protected ImagePlus doInBackground() throws Exception {
    final boolean normalize = false;
    ImageStack stackIn = img.getStack();
    Overlay overlay = new Overlay();
    img.setOverlay(overlay);
    
    LIParamsEval liParams = new LIParamsEval(Parameters.dXpixNorm, Parameters.optMagnif);

    ResultsTable rt = ij.plugin.filter.Analyzer.getResultsTable();
     if(rt == null) rt = new ResultsTable();
     // The table is cleared so that measurements from an earlier run do not mix with this one.
     rt.reset();
     rt.setDefaultHeadings();
    
    // ImageStack slices are numbered from 1, hence idx+1. The loop stops early on cancel, and the
    // result then holds only the slices already done.
    for (int idx = 0; idx < nSlices && !isCancelled(); idx++) {
      // local background correction and color normalization
      LBR lbr = new LBR(stackIn.getProcessor(idx+1),Parameters.inventBlue, normalize);
      lbr = bgCorrector.correct(lbr);
      ImageStack normalizedStack = colCorrector.normalize(lbr);
      ImagePlus normalized = new ImagePlus(stackIn.getSliceLabel(idx+1),normalizedStack);
      
      ImageProcessor ip = RGB2Img.stack2color(normalizedStack);
      if (Parameters.showNormalized) {
        // With showNormalized set, the displayed input slice is replaced by its normalized colour
        // rendering.
        stackIn.setProcessor(ip, idx+1);
        img.setStack(stackIn);
      }

      // segmentation
      GCSegmenter segmenter = new GCSegmenter(classifier,width,height);
      ImagePlus segmented = segmenter.getSegmentationOfFloatStack(normalized);

      ImageProcessor ips = segmented.getProcessor();
      // The mask is inverted before it is stored, so the saved image and the output stack share
      // the same polarity.
      ips.invert();
      stackOut.addSlice(segmented.getTitle(),ips);
      ResultWriter.saveImage(segmented, Key.OUTPUT_A);
      if (mode == RunningMode.ANALYSIS) {
        // Regions found in the segmented slice under the diameter threshold are added to the
        // shared overlay, tagged with the slice position.
        RoiGetter roiGetter = new RoiGetter(segmented, overlay, Parameters.thrDiam, idx+1);
        roiGetter.getRois();
        // Evaluates this slice's parameters, and hRic is refreshed from them before the row is
        // written.
        liParams.paramsEval(idx);
        hRic = liParams.hDiam;
        ResultWriter.csvWrite(csvCellProcessors(),csvData(normalized.getTitle(), liParams));
      }
    }

    if (mode == RunningMode.ANALYSIS) {
      // Without an index the evaluation covers all slices, so hRic ends up holding the whole-stack
      // histogram.
      liParams.paramsEval();
      hRic = liParams.hDiam;
    }
    
    result = new ImagePlus(img.getTitle(), stackOut);
    return result;
  }
  
  protected void done() {
    try {
      // get() rethrows any failure from doInBackground. In that case the error is shown and no
      // chart is opened.
      result = get();
      IJ.log("a-worker: " + Integer.toString(cnt++));
    } catch (InterruptedException | ExecutionException e) {
      e.printStackTrace();
      IJ.error(e.getMessage());
      return;
    }
    
    if (mode == RunningMode.ANALYSIS) {
    CategoryChart chart = new Histogram().getChart();
    JFrame chartFrame = new JFrame();
    chartFrame.add(new XChartPanel<>(chart));
    chartFrame.pack();
    chartFrame.setTitle("Histogram");
    // Key presses in the chart window are passed to the ImageJ main window, and WindowManager
    // lists the chart among the ImageJ windows.
    chartFrame.addKeyListener(IJ.getInstance());
    chartFrame.setVisible(true);
    WindowManager.addWindow(chartFrame);
    }
  }
  
  public ImagePlus getSegmented() { return result; }
  
  private class Histogram implements ExampleChart<CategoryChart> {

    @Override
    public CategoryChart getChart() {
      List<String> xData = RicordiHistogram.getRicordiLabels();
      List<Double> yData = new ArrayList<>();

      // Each count in hRic becomes one bar, in the order of the Ricordi labels used for the x
      // axis.
      for(int diam: hRic) yData.add((double) diam);
      
      // Create Chart
      CategoryChart chart = new CategoryChartBuilder().title("Histogram of Islet diameters").
        xAxisTitle("Islet Diameter Range [\u00b5m]").yAxisTitle("Frequency").build();

      // Customize Chart
      chart.getStyler().setPlotContentSize(1);

      // Series
      chart.addSeries("diameter",xData,yData);
      chart.getStyler().setXAxisLabelRotation(45);
      chart.getStyler().setLegendVisible(false);
      return chart;
    }
  }
  
  private MouseAdapter mouseAdapter = new MouseAdapter() {
    @Override
    public void mouseClicked(MouseEvent e) {
      // toggle the overlay when the hand tool or the rectangle tool is active
      if (Toolbar.getToolId() == Toolbar.HAND || Toolbar.getToolId() == Toolbar.RECTANGLE) {
        // Clicking the canvas with the hand or rectangle tool flips the overlay's visibility.
        // Other tools leave it unchanged.
        img.setHideOverlay(!img.getHideOverlay());
      }
    }
  };
}
