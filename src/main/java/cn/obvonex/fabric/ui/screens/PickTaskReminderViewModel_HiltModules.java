/*
 * Registers PickTaskReminderViewModel for Hilt view-model injection. KeyModule puts the class's
 * lazy key, mapped to true, into the key set, and BindsModule binds the injected
 * PickTaskReminderViewModel as a ViewModel under that same key. Neither holder class can be
 * instantiated.
 */
package cn.obvonex.fabric.ui.screens;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class PickTaskReminderViewModel_HiltModules {
  private PickTaskReminderViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(PickTaskReminderViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @LazyClassKey(PickTaskReminderViewModel.class)
    @IntoMap
    @HiltViewModelMap
    public abstract ViewModel binds(PickTaskReminderViewModel vm);
  }
}
