package cn.obvonex.fabric.ui.screens;

/**
 * This class stores the key value for the multibinding declared by {@link
 * cn.obvonex.fabric.ui.screens.UpdateViewModel_HiltModules.BindsModule#binds}.
 */
public final class UpdateViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * The key for {@link cn.obvonex.fabric.ui.screens.UpdateViewModel}.
   */
  public static String lazyClassKeyName = "cn.obvonex.fabric.ui.screens.UpdateViewModel";

  /**
   * This field is a placeholder to allow using this class as a key in a map.
  */
  @SuppressWarnings({
    "rawtypes",
    "unchecked",
    "unused"
  })
  static UpdateViewModel keepFieldType = null;
}
