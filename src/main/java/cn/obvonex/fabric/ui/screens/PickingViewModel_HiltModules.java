/*
 * Registers PickingViewModel with Hilt through two Dagger modules that share one lazy class key:
 * BindsModule puts the injected view model into the view model map, and KeyModule puts a matching
 * entry into the key set map.
 */
package cn.obvonex.fabric.ui.screens;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class PickingViewModel_HiltModules {
  private PickingViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(PickingViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(PickingViewModel viewModel);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(PickingViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // Only the key matters in this map, and the true value just marks the class as present.
      return true;
    }
  }
}
