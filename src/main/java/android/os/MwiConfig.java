/*
 * Reads and writes the multi-window settings kept in persisted system properties through
 * SystemProperties, and keeps one package-list string in a static field that is never persisted.
 * The mode property holds "float", "dock" or "none", and the mode checks compare it with exact
 * string equality, so any other stored value counts as no mode.
 */
package android.os;

/**
 * Implement MWI system property config functions.
 * 
 * {@hide} 
 */
public class MwiConfig {

  /**
   * Keys for the persisted system properties that the accessors below read and write.
   */
  public static final String MWI_MODE = "persist.sys.mwi.mode";
  public static final String MWI_DOCK_WIN_COUNT = "persist.sys.mwi.dock.win_count";
  public static final String MWI_DOCK_MAIN_SCALE = "persist.sys.mwi.dock.main_scale";
  public static final String MWI_RKEY_CLICK = "persist.sys.mwi.rkey.click";
  public static final String MWI_RKEY_LPRESS = "persist.sys.mwi.rkey.longpress";
  public static final String LAST_TASK_SUPPORT = "persist.sys.last.task.enable";  
  public static final String LAST_SOURCE_SUPPORT = "persist.sys.last.source.enable";
  public static final String LAST_TASK_HOME = "persist.sys.last.task.is_home";
  public static final String CONFIG_CHANGE_SUPPORT = "persist.sys.mwi.config_change";

  /**
   * Stored values of MWI_MODE; when the property is unset it reads as MODE_NONE.
   */
  public static final String MODE_NONE = "none";
  public static final String MODE_FLOAT = "float";
  public static final String MODE_DOCK = "dock";

  /**
   * Default value returned by the two key-binding getters when their properties are unset.
   */
  public static final String RKEY_NONE = "none";
  public static final String RKEY_MGR = "mgr";
  public static final String RKEY_DOCK = "dock";

  public static final String INTENT_MWI_REQ = "mwi.requested";
  public static final String INTENT_FROM_NAVI_BAR = "from_navi_bar";

  /**
   * Lives only in this process's memory, so it starts empty again after a restart, unlike the
   * property-backed settings.
   */
  public static String mMwiPackageList = "";
  public static boolean isMwiModeFloat() {
    return MODE_FLOAT.equals(SystemProperties.get(MWI_MODE, MODE_NONE));
  }
  public static boolean isMwiModeDock() {
    return MODE_DOCK.equals(SystemProperties.get(MWI_MODE, MODE_NONE));
  }
  /**
   * Returns true without reading any property.
   */
  public static boolean isMwiSupported() {
    return true;
  }

  public static boolean isConfigChangeSupported(){
    return SystemProperties.getBoolean(CONFIG_CHANGE_SUPPORT, false);
  }

  /**
   * True only for the exact strings "float" or "dock"; a missing or unknown value gives false.
   */
  public static boolean isInMwiMode() {
    return isMwiModeFloat() || isMwiModeDock();
  }

  public static boolean isLastTaskSupported(){
    return SystemProperties.getBoolean(LAST_TASK_SUPPORT, false);
  }

  public static boolean isLastSourceSupported(){
    return SystemProperties.getBoolean(LAST_SOURCE_SUPPORT, false);
  }

  public static void setMwiModeFloat() {
    SystemProperties.set(MWI_MODE, MODE_FLOAT);
  }

  public static void setMwiModeDock() {
    SystemProperties.set(MWI_MODE, MODE_DOCK);
  }

  public static void setMwiModeNone() {
    SystemProperties.set(MWI_MODE, MODE_NONE);
  }

  /**
   * Concatenation stores "true" or "false", which isLastTaskHome reads back through getBoolean.
   */
  public static void setLastTaskHome(boolean isHome) {
    SystemProperties.set(LAST_TASK_HOME, isHome+"");
  }

  public static int getMwiDockWinCount() {
    // Falls back to 2 when the property is unset or not an integer.
    return SystemProperties.getInt(MWI_DOCK_WIN_COUNT, 2);
  }

  public static float getMwiDockMainScale() {
    // The property is a whole percentage; the cast makes the division by 100 floating-point, so
    // the default 60 gives 0.6 and a stored 75 gives 0.75.
    return (float) (SystemProperties.getInt(MWI_DOCK_MAIN_SCALE, 60))/100;
  }

  public static String getMwiRKeyClickBinding() {
    return SystemProperties.get(MWI_RKEY_CLICK, RKEY_NONE);
  }

  public static String getMwiRKeyLongPressBinding() {
    return SystemProperties.get(MWI_RKEY_LPRESS, RKEY_NONE);
  }
  public static boolean isLastTaskHome() {
    return SystemProperties.getBoolean(LAST_TASK_HOME, false);
  }
  
  public static void setMwiPackageList(String packageList) {
    mMwiPackageList = packageList;
  }
  public static String getMwiPackageList() {
    return mMwiPackageList;
  }
}
