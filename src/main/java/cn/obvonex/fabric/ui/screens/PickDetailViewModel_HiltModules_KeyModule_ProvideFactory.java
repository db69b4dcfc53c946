/*
 * Returns the Boolean key-set entry for PickDetailViewModel. create gives out a single shared
 * instance, held in InstanceHolder and created when first accessed. Both get() and provide()
 * forward to KeyModule.provide(), which yields true.
 */
package cn.obvonex.fabric.ui.screens;

import dagger.internal.Factory;

public final class PickDetailViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static PickDetailViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return PickDetailViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final PickDetailViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new PickDetailViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
