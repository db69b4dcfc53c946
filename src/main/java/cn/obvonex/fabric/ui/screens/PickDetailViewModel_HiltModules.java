/*
 * Registers PickDetailViewModel with Hilt's view-model maps. KeyModule contributes a true value
 * under the class's lazy key to the key set. BindsModule binds the injected PickDetailViewModel as
 * a ViewModel under that same key, so one key links both maps.
 */
package cn.obvonex.fabric.ui.screens;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class PickDetailViewModel_HiltModules {
  private PickDetailViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(PickDetailViewModel.class)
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
    @LazyClassKey(PickDetailViewModel.class)
    @IntoMap
    @HiltViewModelMap
    public abstract ViewModel binds(PickDetailViewModel vm);
  }
}
