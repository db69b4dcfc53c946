/*
 * Returns the ScanOpsViewModel key set entry to Dagger by delegating to KeyModule.provide, and
 * create hands out one shared factory, made lazily when the nested holder class first loads.
 */
package cn.obvonex.fabric.ui.screens;

import dagger.internal.Factory;

public final class ScanOpsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ScanOpsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ScanOpsViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final ScanOpsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ScanOpsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
