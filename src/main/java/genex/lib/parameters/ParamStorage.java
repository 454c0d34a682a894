package genex.lib.parameters;

import ZalteTra.Key;

import java.io.File;

/** Storage of the parameters that persist between starts. */
public interface ParamStorage {

  String getDir(Key key);

  void setDir(Key key, String dir);

  /** the image files of dir whose names match pattern, sorted by name */
  File[] getDirList(String pattern, String dir);

  String getFile(Key key);

  String getPattern(Key key);

  void setPattern(Key key, String pattern);

  void setDouble(Key key, double value);

  String getString(Key key);

  void putString(Key key, String value);
}
