/*
 * Holds the class name for the key-set entry of PickDetailViewModel. The text must match the
 * qualified class name.
 */
package cn.obvonex.fabric.ui.screens;

public final class PickDetailViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "cn.obvonex.fabric.ui.screens.PickDetailViewModel";

  static PickDetailViewModel keepFieldType;
}
