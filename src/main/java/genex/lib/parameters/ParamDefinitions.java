package genex.lib.parameters;

/** Names under which the parameters are stored. */
public final class ParamDefinitions {
  /** preferences node of the plugin */
  public static final String PREFS_ROOT = "ZalteTra";
  /** appended to a key to store its file pattern */
  public static final String PATTERN_SUFFIX = "_pattern";

  /** keys of the file patterns before they were stored under the parameter keys */
  public enum PatternKey { IMAGE, GT }

  private ParamDefinitions() {
  }
}
