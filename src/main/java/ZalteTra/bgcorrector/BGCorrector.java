package ZalteTra.bgcorrector;

import ZalteTra.util.LBR;

/** Removes the uneven background of the channels of an image. */
public interface BGCorrector {

  LBR correct(LBR lbr);
}
