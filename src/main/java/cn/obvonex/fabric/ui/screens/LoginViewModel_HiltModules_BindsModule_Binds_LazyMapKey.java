/*
 * Holds the class name that keys the ViewModel binding for LoginViewModel. It must match the
 * qualified name.
 */
package cn.obvonex.fabric.ui.screens;

public final class LoginViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "cn.obvonex.fabric.ui.screens.LoginViewModel";

  static LoginViewModel keepFieldType;
}
