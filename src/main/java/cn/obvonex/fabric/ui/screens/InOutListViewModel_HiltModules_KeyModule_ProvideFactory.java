/*
 * Provides the key-set value for InOutListViewModel. create always hands back the single
 * InstanceHolder instance, which is created on first use. get() boxes the result of provide(),
 * which delegates to KeyModule and returns true.
 */
package cn.obvonex.fabric.ui.screens;

import dagger.internal.Factory;

public final class InOutListViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static InOutListViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return InOutListViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final InOutListViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new InOutListViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
