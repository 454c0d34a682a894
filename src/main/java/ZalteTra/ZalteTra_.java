package ZalteTra;

import gui.DialogTraining;

import ij.plugin.PlugIn;

/** The ImageJ plugin: Plugins > ZalteTra opens the dialog in analysis mode. */
public class ZalteTra_ implements PlugIn {

  @Override
  public void run(String arg) {
    Parameters params = new Parameters();
    new DialogTraining(params, RunningMode.ANALYSIS);
  }
}
