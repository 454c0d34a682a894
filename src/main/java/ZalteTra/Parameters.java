package ZalteTra;

import ZalteTra.util.DataAccess;

import genex.lib.parameters.JPreferencesStorage;
import genex.lib.parameters.ParamStorage;

import java.awt.Color;
import java.util.EnumMap;
import java.util.Map;

/** The parameters of the plugin; paths, patterns and the dialog's numbers are stored
 *  between starts in the Java preferences.
 */
public class Parameters {

  public enum GT { BG, ISL, EXO }

  public static ParamStorage storage = new JPreferencesStorage();

  /** label levels of the ground truth (and of the inverted segmentation) */
  public static Map<GT, Integer> gtMap = new EnumMap<>(GT.class);
  /** stroke colours of the ROIs of each label */
  public static Map<GT, Color> gtColor = new EnumMap<>(GT.class);
  /** RGB colours of the validation map */
  public static int tp = 0x00ff00;
  public static int tn = 0x000000;
  public static int fp = 0xff0000;
  public static int fn = 0x0000ff;

  public static boolean classifierConfirmed = false;
  public static boolean classifierOwriteCheck = false;
  public static boolean resizeOnRead = false;
  public static boolean gtFromImageName = false;
  public static boolean useSingleDir = false;
  public static boolean lightBackground = true;
  public static boolean bgPresmoothing = true;
  public static boolean inventBlue = false;
  public static boolean showNormalized = false;

  /** pixel size [µm] */
  public static float dXpixNorm = stored(Key.PIXSIZE, 1.0f);
  /** smallest islet diameter [µm] */
  public static float thrDiam = stored(Key.THRDIAM, 50f);
  public static double optMagnif = 1.0;
  /** radius of the background paraboloid [pixel] */
  public static double bgRadius = 250;
  /** subsampling of the training images */
  public static int xSSampling = 4;
  public static int ySSampling = 4;
  /** lower bounds of the Ricordi diameter classes [µm] */
  public static int[] isletX = {50, 100, 150, 200, 250, 300, 350};
  public static String note = "";
  public static String operator = storage.getString(Key.OPERATOR);

  private static final Map<Key, String> oldPaths = new EnumMap<>(Key.class);

  static {
    resetGTLevels();
    gtColor.put(GT.BG, Color.BLACK);
    gtColor.put(GT.ISL, Color.YELLOW);
    gtColor.put(GT.EXO, Color.CYAN);
  }

  public Parameters() {
  }

  private static float stored(Key key, float init) {
    String value = storage.getString(key);
    return value.isEmpty() ? init : Float.parseFloat(value);
  }

  /** The default levels: 0/255 masks are background and islets. */
  public static void resetGTLevels() {
    gtMap.put(GT.BG, 0);
    gtMap.put(GT.ISL, 255);
    gtMap.put(GT.EXO, 128);
  }

  private static boolean isFile(Key key) {
    return key == Key.CLASSIFIER_NAME || key == Key.OLD_CLASSIFIER_NAME;
  }

  public static String getPath(Key key) {
    return isFile(key) ? storage.getFile(key) : storage.getDir(key);
  }

  public static void setPath(Key key, String path) {
    String old = getPath(key);
    if (!old.equals(path)) {
      oldPaths.put(key, old);
    }
    storage.setDir(key, path);
  }

  public static String getPattern(Key key) {
    return storage.getPattern(key);
  }

  public static void setPattern(Key key, String pattern) {
    storage.setPattern(key, pattern);
  }

  public static void setDouble(Key key, double value) {
    storage.setDouble(key, value);
  }

  public static DataAccess getData(Key key) {
    return new DataAccess(getPath(key), getPattern(key), oldPaths.getOrDefault(key, ""));
  }
}
