package segmentation;

import ZalteTra.Parameters.GT;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ByteProcessor;

import weka.classifiers.AbstractClassifier;
import weka.core.DenseInstance;
import weka.core.Instance;
import weka.core.Instances;

/** Classifies every pixel of a normalized feature stack. */
public class GCSegmenter {
  private final AbstractClassifier classifier;
  private final int width;
  private final int height;

  public GCSegmenter(AbstractClassifier classifier, int width, int height) {
    this.classifier = classifier;
    this.width = width;
    this.height = height;
  }

  /** islets 0, the rest 255: inverted, the pixels hold the default levels of gtMap
   *  (exocrine tissue is not told apart from the background)
   */
  public ImagePlus getSegmentationOfFloatStack(ImagePlus normalized) throws Exception {
    ImageStack features = normalized.getStack();
    Instances data = InstanceMaker.header(features, 1);
    ByteProcessor segmented = new ByteProcessor(width, height);
    for (int p = 0; p < width * height; p++) {
      Instance pixel = new DenseInstance(1.0, InstanceMaker.values(features, p));
      pixel.setDataset(data);
      boolean islet = GT.values()[(int) classifier.classifyInstance(pixel)] == GT.ISL;
      segmented.set(p, islet ? 0 : 255);
    }
    return new ImagePlus(normalized.getTitle(), segmented);
  }
}
