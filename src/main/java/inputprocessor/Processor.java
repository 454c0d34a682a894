/*
 * Coordinates one run in analysis, training or validation mode. It loads the input images as a
 * stack, reads the ground truth, draws its regions as overlay ROIs, builds a Weka dataset and
 * trains a random forest in the background. getImg reuses an open window whose title and slice
 * count match the input folder; otherwise it reads a new stack through ImgReaderWorker and, in
 * TRAINING mode, starts normalisation. datasetForTraining needs getImg in TRAINING mode and getGT
 * to have run first, because those calls set normalizer and gt.
 */
package inputprocessor;

import ZalteTra.Key;
import ZalteTra.Parameters;
import ZalteTra.RunningMode;
import ZalteTra.StrDefs;
import ZalteTra.util.DataAccess;

import genex.lib.imagereader.FileImgReader;
import genex.lib.imagereader.ImageReader;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.Overlay;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.zip.GZIPOutputStream;

import javax.swing.JButton;
import javax.swing.SwingWorker;

import segmentation.InstanceMaker;

import weka.classifiers.AbstractClassifier;
import weka.classifiers.trees.RandomForest;
import weka.core.Instances;

public class Processor {
  private Parameters params;
  private String oldPath;
  private String path;
  private String pattern;
  /**
   * Last path component of the input folder, also used as the stack window's title so a later run
   * can find it.
   */
  private String dir;
  private String oldDir;
  /**
   * Lowercased patterns passed to the FileImgReader. They are the GT directory pattern, plus the
   * output or validation pattern when that folder is the input folder itself; empty patterns are
   * skipped.
   */
  private List<String> patternEx = new ArrayList<String>();
  private ImagePlus imgOld; // old image with old data
  private ImagePlus img = null; // new returned image, with new data
  private ImagePlus gt;
  private RunningMode mode;
  private int nImages;
  private GTReader gtReader;
  private RoiGetter roiGetter;
  private ImageNormalizerWorker normalizer;
  private ImageReader imgReader;

  private void addPattern(List<String> pattList, Key key) {
    String pattern = Parameters.getPattern(key);
    if (!"".equals(pattern)) {
      pattList.add(pattern.toLowerCase());
    }
  }

  public Processor(Parameters params, RunningMode mode) {
    this.params = params;
    this.mode = mode;
    Key key;
    switch (mode) {
      case ANALYSIS:
        key = Key.IN_ANALYSIS;
        break;
      case TRAINING:
        key = Key.IN_TRAINING;
        break;
      case VALIDATION:
        key = Key.IN_EVAL;
        break;
      default:
        key = Key.IN_ANALYSIS;
        break;
    }

    DataAccess data = Parameters.getData(key);
    oldPath = data.getOldPath();
    path = data.getPath();
    pattern = data.getPattern();
    addPattern(patternEx, Key.GT_DIR);
    if (Parameters.getPath(Key.OUTPUT_A).equals(path)) {
      addPattern(patternEx, Key.OUTPUT_A);
    }
    if (Parameters.getPath(Key.VALIDATION).equals(path)) {
      addPattern(patternEx, Key.VALIDATION);
    }

    dir = new File(path).getName();
    oldDir = new File(oldPath).getName();
    imgReader = new FileImgReader(data, null, patternEx, true);
    nImages = imgReader.getNImages();
  }

  /**
   * Cancels only the workers already started; either one may still be null.
   */
  public void cancel() {
    if (normalizer != null) {
      normalizer.cancel(true);
    }
    if (gtReader != null) {
      gtReader.cancel(true);
    }
  }

  /**
   * True only when the folder names match and the old image has as many slices as the reader found
   * images, e.g. a window "cells" with 10 slices and 10 files in "cells".
   */
  private boolean isEqual(ImagePlus imgOld, ImageReader imgReader, String oldDir, String dir) {
    boolean equals = false;
    int nImagesOld = imgOld.getNSlices();
    if (dir.equals(oldDir)) {
      if (nImagesOld == nImages) {
        equals = true;
      }
    }
    return equals;
  }

  /**
   * Looks first at the active window, then at a window titled after the previous input folder. A
   * window found the second way stays in imgOld even when the folders differ, so getImg refills
   * that window instead of creating a new image.
   */
  private boolean getNewImage() {
    boolean getNew = true;
    imgOld = WindowManager.getCurrentImage();
    if (imgOld != null && imgOld.getTitle().equals(dir)) {
      oldDir = dir;
      getNew = !isEqual(imgOld, imgReader, oldDir, dir);
    } else {
      imgOld = WindowManager.getImage(oldDir);
      if (imgOld != null) { 
      getNew = !isEqual(imgOld, imgReader, oldDir, dir);
      }
    }
   
    return getNew;
  }


  public ImagePlus getImg() {
    return getImg(null);
  }


  public ImagePlus getImg(String[] gtNames) {
    if (getNewImage()) {
      // The first image is read here and handed to the worker, which reads the rest; if the folder
      // yields nothing, img keeps its previous value.
      ImagePlus input = imgReader.getImage();
      if (input != null) {
        if (imgOld != null) {
          this.img = imgOld;
        } else {
          this.img = new ImagePlus();
        }
        img.setTitle(dir);
        ImgReaderWorker imgReaderWorker;
        // Quando i nomi sono noti prima dell'esecuzione
        if (gtNames != null && mode != RunningMode.ANALYSIS) {
          imgReaderWorker = new ImgReaderWorker(Parameters.resizeOnRead, imgReader, img, input, gtNames);
        } else {
          imgReaderWorker = new ImgReaderWorker(Parameters.resizeOnRead, imgReader, img, input);
        }
        img = imgReaderWorker.getImg();
        if (img != null) {
          int stackSize = img.getStack().getSize();
          // An empty stack, e.g. no colour images or no name matches, is reported as null.
          if (stackSize == 0) {
            return null;
          } else {
            if (mode == RunningMode.TRAINING) {
              normalizer = new ImageNormalizerWorker(img);
              normalizer.execute();
            }
          }
        }
      }
    } else {
      img = imgOld;
    }
    return img;
  }

  public void validator(ImagePlus gt, ImagePlus segmented) {
    Validator v = new Validator(gt, segmented);
    ImagePlus validation = v.getValidation();
    validation.show();
  }

  /**
   * Builds the classifier off the event thread and serialises it to disk. Meanwhile the start
   * button shows the training label, and afterwards it is reset to "Run" and re-enabled whether or
   * not training succeeded.
   */
  private class WekaTraining extends SwingWorker<Void, Void> {

    private String filename;
    private Instances set;
    private AbstractClassifier classifier;
    private JButton startBtn;

    public WekaTraining(Instances set, AbstractClassifier method, String filename,
        JButton startBtn) {
      this.set = set;
      this.filename = filename;
      this.classifier = method;
      this.startBtn = startBtn;
      this.startBtn.setText(StrDefs.TRAINING);
    }

    private void saveClassifier(String filename) throws Exception {
      File sFile = new File(filename);
      OutputStream os = new FileOutputStream(sFile);
      // A ".gz" name gets a gzip-compressed file, any other name a plain one; closing the object
      // stream also closes the streams it wraps.
      if (sFile.getName().endsWith(".gz")) {
        os = new GZIPOutputStream(os);
      }
      ObjectOutputStream objectOutputStream = new ObjectOutputStream(os);
      objectOutputStream.writeObject(classifier);
      objectOutputStream.flush();
      objectOutputStream.close();
    }

    @Override
    protected Void doInBackground() throws Exception {
      classifier.buildClassifier(set);
      saveClassifier(filename);
      return null;
    }

    @Override
    public void done() {
      try {
        get();
        IJ.log("Model saved to file...");
      } catch (InterruptedException | ExecutionException e) {
        e.printStackTrace();
        IJ.error(e.getMessage());
      }
      this.startBtn.setText("Run");
      this.startBtn.setEnabled(true);
    }
  }


  /**
   * normalizer is null unless getImg ran in TRAINING mode, which also started it asynchronously.
   */
  public List<ImagePlus> getNormalized() {
    return normalizer.getResult();
  }


  /**
   * The result is also kept in gt, which datasetForTraining reads.
   */
  public ImagePlus getGT() {
    gtReader = new GTReader(params, Parameters.resizeOnRead);
    gtReader.execute();
    gt = gtReader.getGT();
    gtReader.done();
    return gt;
  }


  /**
   * A thrDiam of 0 sets no minimum particle size, and a sliceIdx of 0 makes the getter scan every
   * slice of gt.
   */
  public void roisToOverlay(ImagePlus gt, ImagePlus img) {
    Overlay overlay = new Overlay();
    img.setOverlay(overlay);
    roiGetter = new RoiGetter(gt, overlay, 0);
    roiGetter.getRois();

  }

  public Instances datasetForTraining() {
    List<ImagePlus> image = normalizer.getResult();
    InstanceMaker instanceMaker = new InstanceMaker(image, gt);
    instanceMaker.execute();
    return instanceMaker.getInstances();
  }

  public void wekaTrainer(Instances set, JButton startBtn) {
    // A RandomForest with default settings, saved to the path configured under the classifier
    // name.
    AbstractClassifier classifier = new RandomForest();
    WekaTraining trainer =
        new WekaTraining(set, classifier, Parameters.getPath(Key.CLASSIFIER_NAME), startBtn);
    trainer.execute();
  }
}
