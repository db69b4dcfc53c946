package cn.obvonex.fabric.ui.screens;

/**
 * This class stores the key value for the multibinding declared by {@link
 * cn.obvonex.fabric.ui.screens.ScanOpsViewModel_HiltModules.BindsModule#binds}.
 */
public final class ScanOpsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * The key for {@link cn.obvonex.fabric.ui.screens.ScanOpsViewModel}.
   */
  public static String lazyClassKeyName = "cn.obvonex.fabric.ui.screens.ScanOpsViewModel";

  /**
   * This field is a placeholder to allow using this class as a key in a map.
  */
  @SuppressWarnings({
    "rawtypes",
    "unchecked",
    "unused"
  })
  static ScanOpsViewModel keepFieldType = null;
}
