/*
 * Loads a serialized Weka classifier from the path stored under the classifier key and runs a
 * segmentation worker over the image with it, returning the segmented stack. ClassifierLoader
 * reads the file in a SwingWorker and keeps any read failure, which getClassifier rethrows.
 * analyzer then runs AnalyzerWorker synchronously on the calling thread.
 */
package inputprocessor;

import ZalteTra.Key;
import ZalteTra.Parameters;
import ZalteTra.RunningMode;

import ij.ImagePlus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.concurrent.ExecutionException;
import java.util.zip.GZIPInputStream;

import javax.swing.SwingWorker;

import weka.classifiers.AbstractClassifier;

public class Analyzer {
  RunningMode mode;
  ImagePlus img;
  
  public Analyzer(ImagePlus img, RunningMode mode) {
    this.img = img;
    this.mode = mode;
  }

  /**Background worker to retrieve WEKA classifier from a file 
   * 
   */
  private class ClassifierLoader extends SwingWorker<AbstractClassifier, Void>{
    private String filename;
    private AbstractClassifier classifier;
    private IOException ioException;

    public ClassifierLoader(String filename) {
      this.filename = filename;
    }

    private AbstractClassifier getClassifier(String filename) {
      File file = new File(filename);
      // A name ending in ".gz" is read through gzip decompression, and any other name as a plain
      // object stream. Both streams close when the block ends.
      try (InputStream input = (file.getName().endsWith(".gz") ?
              new GZIPInputStream(new FileInputStream(file)) :
              new FileInputStream(file));
           ObjectInputStream ois = new ObjectInputStream(input)) {
        classifier = (AbstractClassifier) ois.readObject();
      } catch (ClassNotFoundException e) {
        e.printStackTrace();
        // A missing class reaches the caller as an IOException, so one exception type covers every
        // read failure. The classifier field then stays null.
        ioException = new IOException(e);
      } catch (FileNotFoundException e) {
        ioException = e;
      } catch (IOException e) {
        ioException = e;
      }
      return classifier;
    }

    @Override
    protected AbstractClassifier doInBackground() {
      return getClassifier(filename);
    }

    @Override
    protected void done() {
      try {
        classifier = get();
      } catch (InterruptedException | ExecutionException e) {
        e.printStackTrace();
      }
    }
    
    protected AbstractClassifier getClassifier() throws IOException {
      // Calling done() directly makes get() block until doInBackground has finished, so classifier
      // and ioException are set before they are checked.
      execute();
      done();
      if (ioException != null) throw ioException;
      return classifier;
    }

  }
  
  public ImagePlus analyzer() throws IOException {
    ClassifierLoader loader = new ClassifierLoader(Parameters.getPath(Key.CLASSIFIER_NAME));
    AbstractClassifier classifier = loader.getClassifier();
    AnalyzerWorker worker = new AnalyzerWorker(img, classifier, mode);
    // run() executes doInBackground on this thread, so the segmented stack is ready once it
    // returns.
    worker.run();
    return worker.getSegmented();  
  }
}
