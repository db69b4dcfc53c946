/*
 * Holds the qualified class name for the key-set entry of FindGoodsViewModel. The text must match
 * the real class name exactly.
 */
package cn.obvonex.fabric.ui.screens;

public final class FindGoodsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "cn.obvonex.fabric.ui.screens.FindGoodsViewModel";

  static FindGoodsViewModel keepFieldType;
}
