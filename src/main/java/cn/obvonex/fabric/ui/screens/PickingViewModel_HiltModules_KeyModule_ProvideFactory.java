/*
 * Gives Dagger the key set entry from KeyModule: get and provide both return KeyModule.provide(),
 * and create always returns one shared factory that the JVM builds on first use of the nested
 * holder class.
 */
package cn.obvonex.fabric.ui.screens;

import dagger.internal.Factory;

public final class PickingViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static PickingViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return PickingViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final PickingViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new PickingViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
