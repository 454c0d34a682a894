package segmentation;

import ZalteTra.Parameters;
import ZalteTra.Parameters.GT;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ImageProcessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import weka.core.Attribute;
import weka.core.DenseInstance;
import weka.core.Instances;

/** The training set: one instance per pixel of the normalized images, the values of the feature
 *  stack as attributes and the GT label of the pixel (Parameters.gtMap) as class.
 */
public class InstanceMaker {
  private final List<ImagePlus> normalized;
  private final ImagePlus gt;
  private Instances instances;

  public InstanceMaker(List<ImagePlus> normalized, ImagePlus gt) {
    this.normalized = normalized;
    this.gt = gt;
  }

  /** the attributes: one per feature slice, then the class with the values of GT */
  static Instances header(ImageStack features, int capacity) {
    ArrayList<Attribute> attributes = new ArrayList<>();
    for (int s = 1; s <= features.getSize(); s++) {
      attributes.add(new Attribute("feature" + s));
    }
    List<String> classes = new ArrayList<>();
    for (GT label : GT.values()) {
      classes.add(label.name());
    }
    attributes.add(new Attribute("class", classes));
    Instances data = new Instances("islets", attributes, capacity);
    data.setClassIndex(attributes.size() - 1);
    return data;
  }

  /** the features of one pixel, with room for the class at the end */
  static double[] values(ImageStack features, int index) {
    double[] values = new double[features.getSize() + 1];
    for (int s = 0; s < features.getSize(); s++) {
      values[s] = ((float[]) features.getPixels(s + 1))[index];
    }
    return values;
  }

  public void execute() {
    Map<Integer, GT> labels = new HashMap<>();
    Parameters.gtMap.forEach((label, level) -> labels.put(level, label));
    instances = header(normalized.get(0).getStack(), 0);
    for (int i = 0; i < normalized.size(); i++) {
      ImageStack features = normalized.get(i).getStack();
      ImageProcessor ipGT = gt.getStack().getProcessor(i + 1);
      for (int p = 0; p < ipGT.getPixelCount(); p++) {
        GT label = labels.get(ipGT.get(p));
        if (label != null) { // pixels between the label levels are left out
          double[] values = values(features, p);
          values[values.length - 1] = label.ordinal();
          instances.add(new DenseInstance(1.0, values));
        }
      }
    }
  }

  public Instances getInstances() {
    return instances;
  }
}
