/*
 * Supplies the ScanStocktakeViewModel key set entry to Dagger: get and provide forward to
 * KeyModule.provide, and create always returns the one instance stored in a nested holder class,
 * created on first access.
 */
package cn.obvonex.fabric.ui.screens;

import dagger.internal.Factory;

public final class ScanStocktakeViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ScanStocktakeViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ScanStocktakeViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final ScanStocktakeViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ScanStocktakeViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
