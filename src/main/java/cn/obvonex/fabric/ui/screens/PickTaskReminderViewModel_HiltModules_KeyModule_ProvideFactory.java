/*
 * Supplies the key-set Boolean for PickTaskReminderViewModel. create always returns the one
 * InstanceHolder instance, which is built on first access. get() wraps provide(), and provide()
 * delegates to KeyModule, which returns true.
 */
package cn.obvonex.fabric.ui.screens;

import dagger.internal.Factory;

public final class PickTaskReminderViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static PickTaskReminderViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return PickTaskReminderViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final PickTaskReminderViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new PickTaskReminderViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
