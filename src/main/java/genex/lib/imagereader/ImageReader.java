package genex.lib.imagereader;

import ij.ImagePlus;

/** A source of images read one after the other. */
public interface ImageReader {

  int getNImages();

  /** the next image, null at the end */
  ImagePlus getImage();
}
