/*
 * Holds the class name that keys the ViewModel binding for AppRootViewModel. It must equal the
 * class's real qualified name.
 */
package cn.obvonex.fabric.ui.screens;

public final class AppRootViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "cn.obvonex.fabric.ui.screens.AppRootViewModel";

  static AppRootViewModel keepFieldType;
}
