/*
 * Reads and writes user settings (directories, file names, name patterns, doubles and strings) in
 * a Java Preferences node under ParamDefinitions.PREFS_ROOT, keyed by each Key's string form.
 * Getters return a fallback when nothing is stored, and getDirList turns a stored directory and
 * pattern into a sorted list of image files.
 */
package genex.lib.parameters;

import ZalteTra.Key;

import ij.IJ;

import java.io.File;
import java.io.FileFilter;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.apache.commons.io.IOCase;
import org.apache.commons.io.comparator.NameFileComparator;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.RegexFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;

public class JPreferencesStorage implements ParamStorage {
  Preferences prefs;
  public JPreferencesStorage() {
    prefs = Preferences.userRoot().node(ParamDefinitions.PREFS_ROOT);
  }

  /**
   * When the key is unset, the default is ImageJ's current directory, or the home directory if
   * there is no current one.
   */
  public String getDir(Key key) {
    String dir = IJ.getDirectory("current");
    if (dir == null) {
      dir = IJ.getDirectory("home");
    }
    return prefs.get(key.toString(), dir);
  }
  public String getDir(Key key, String init) {
    return prefs.get(key.toString(), init);
  }
  // Falls back to the training input directory when no output directory is stored
  public String getCSVDir() {
    // Example: with OUTPUT_A unset and IN_TRAINING set to "/data/train", imgDir becomes
    // "/data/train" and that is returned.
    String imgDir = prefs.get(Key.OUTPUT_A.toString(), "");
    if (imgDir.isEmpty()) {
      imgDir = prefs.get(Key.IN_TRAINING.toString(), "");
    }
    return prefs.get(Key.OUTPUT_A.toString(), imgDir);
  }
  public void setDir(Key key, String dir) {
    if (dir != null) {
      prefs.put(key.toString(), dir);
      try {
        prefs.flush();
      } catch (BackingStoreException e) {
        e.printStackTrace();
      }
    } else {
      // Unlike setCSVDir, which ignores a null, this rejects it.
      throw new IllegalArgumentException("dir must be non-null");
    }
  }
  public void setCSVDir(String dir) {
    if (dir != null) {
      prefs.put(Key.OUTPUT_A.toString(), dir);
      try {
        prefs.flush();
      } catch (BackingStoreException e) {
        e.printStackTrace();
      }
    }
  }
  public File[] getDirList(String pattern, String dir) {
    // The pattern is placed into a regex as-is, so its metacharacters act as regex syntax; "img"
    // keeps "a_img_01.TIF" because the suffix test ignores case.
    FileFilter filter = FileFilterUtils.and(new IOFileFilter[]{
        new RegexFileFilter(".*" + pattern + ".*"),
        new SuffixFileFilter(new String[]{".tif", ".tiff", ".bmp", ".png", ".jpg"}, IOCase.INSENSITIVE)});

    File imgDir = new File(dir);
    File[] files = imgDir.listFiles(filter);
    // listFiles gives null only when dir is not a readable directory; a directory with no matches
    // yields an empty array instead.
    if (files == null) {
      IJ.error("No image files in directory " + dir);
      throw new RuntimeException("Macro canceled");
    }
    Arrays.sort(files, NameFileComparator.NAME_INSENSITIVE_COMPARATOR);
    return files;
  }
  public String getFile(Key key) {
    return prefs.get(key.toString(), "");
  }
  public String getFile(Key key, String initName) {
    String dir = IJ.getDirectory("current");
    if (dir == null) {
      dir = IJ.getDirectory("home");
    }
    // Example: current directory "/work" and initName "model.txt" give the default
    // "/work/model.txt".
    dir = Paths.get(dir, initName).toString();
    return prefs.get(key.toString(), dir);
  }
  @Deprecated
  public String getPattern(ParamDefinitions.PatternKey key) {
    return prefs.get(key.toString() + ParamDefinitions.PATTERN_SUFFIX, "");
  }
  public String getPattern(Key key) {
    return prefs.get(key.toString() + ParamDefinitions.PATTERN_SUFFIX, "");
  }
  public void setPattern(Key key, String pattern) {
    // No flush follows here, unlike setDir and setCSVDir.
    prefs.put(key.toString() + ParamDefinitions.PATTERN_SUFFIX, pattern);
  }
  public void setPattern(ParamDefinitions.PatternKey key, String pattern) {
    prefs.put(key.toString() + ParamDefinitions.PATTERN_SUFFIX, pattern);
  }
  public double getDouble(Key key) {
    // An unset or unparsable value reads as 0.
    return prefs.getDouble(key.toString(), 0);
  }
  public void setDouble(Key key, double value) {
    prefs.putDouble(key.toString(), value);
  }
  public String getString(Key key) { return prefs.get(key.toString(), ""); };
  public void putString(Key key, String value) {
    prefs.put(key.toString(), value);
  }
}
