package ZalteTra.util;

import java.io.File;

/** The folder and file pattern of one parameter key, and the folder used before for it. */
public class DataAccess {
  private final String path;
  private final String pattern;
  private final String oldPath;

  public DataAccess(String path, String pattern, String oldPath) {
    this.path = path;
    this.pattern = pattern;
    this.oldPath = oldPath;
  }

  public String getPath() {
    return path;
  }

  public String getPattern() {
    return pattern;
  }

  public String getOldPath() {
    return oldPath;
  }

  /** the name of the folder used before, the title of the image stack read from it */
  public String getOldTitle() {
    return oldPath.isEmpty() ? "" : new File(oldPath).getName();
  }
}
