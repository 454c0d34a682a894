package ZalteTra;

import java.util.ArrayList;
import java.util.List;

/** The islet diameter classes of Ricordi's islet count, bounded by Parameters.isletX. */
public class RicordiHistogram {

  /** one label per class: "50-100", ..., "300-350", ">350" (µm) */
  public static List<String> getRicordiLabels() {
    int[] bounds = Parameters.isletX;
    List<String> labels = new ArrayList<>();
    for (int k = 0; k < bounds.length - 1; k++) {
      labels.add(bounds[k] + "-" + bounds[k + 1]);
    }
    labels.add(">" + bounds[bounds.length - 1]);
    return labels;
  }
}
