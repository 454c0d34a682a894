package genex.lib.imagereader;

import ZalteTra.Parameters;
import ZalteTra.util.DataAccess;

import ij.IJ;
import ij.ImagePlus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

/** Reads the images of a folder whose names match its pattern; their titles are the file names
 *  without extension.
 */
public class FileImgReader implements ImageReader {
  private final List<File> files = new ArrayList<>();
  /**
   * Index of the next file getImage tries; it only grows, so each file is tried at most once.
   */
  private int next = 0;

  /**
   * @param data - folder and pattern
   * @param list - the files to read, or null for those of data's folder that match its pattern
   * @param patternEx - files whose name holds one of these are left out
   * @param ignoreCase - the names are lower-cased before they are compared with patternEx
   */
  public FileImgReader(DataAccess data, File[] list, List<String> patternEx, boolean ignoreCase) {
    if (list == null) {
      list = Parameters.storage.getDirList(data.getPattern(), data.getPath());
    }
    for (File file : list) {
      // Only the file name is lower-cased, so with ignoreCase the entries of patternEx must be
      // lower-case to match.
      String name = ignoreCase ? file.getName().toLowerCase() : file.getName();
      // A file is left out if its name holds any entry; an empty patternEx keeps every file.
      if (patternEx.stream().noneMatch(name::contains)) {
        files.add(file);
      }
    }
  }

  @Override
  public int getNImages() {
    // Counts kept files, including any that later fail to open.
    return files.size();
  }

  @Override
  public ImagePlus getImage() {
    ImagePlus img = null;
    // a file that does not open is passed over
    while (img == null && next < files.size()) {
      File file = files.get(next++);
      img = IJ.openImage(file.getPath());
      if (img != null) {
        img.setTitle(FilenameUtils.getBaseName(file.getName()));
      }
    }
    return img;
  }
}
