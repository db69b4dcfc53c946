package cn.obvonex.fabric.ui.screens;

/**
 * This class stores the key value for the multibinding declared by {@link
 * cn.obvonex.fabric.ui.screens.ScanViewModel_HiltModules.KeyModule#provide}.
 */
public final class ScanViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * The key for {@link cn.obvonex.fabric.ui.screens.ScanViewModel}.
   */
  public static String lazyClassKeyName = "cn.obvonex.fabric.ui.screens.ScanViewModel";

  /**
   * This field is a placeholder to allow using this class as a key in a map.
  */
  @SuppressWarnings({
    "rawtypes",
    "unchecked",
    "unused"
  })
  static ScanViewModel keepFieldType = null;
}
