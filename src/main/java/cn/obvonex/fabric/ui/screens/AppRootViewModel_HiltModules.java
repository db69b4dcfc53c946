/*
 * Registers AppRootViewModel with Hilt's view-model maps. KeyModule puts a true entry under the
 * class key into the key set, which marks the class as injectable. BindsModule binds the injected
 * AppRootViewModel as a ViewModel under the same lazy class key. The private constructors stop
 * anyone from instantiating these holders.
 */
package cn.obvonex.fabric.ui.screens;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class AppRootViewModel_HiltModules {
  private AppRootViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(AppRootViewModel.class)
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
    @LazyClassKey(AppRootViewModel.class)
    @IntoMap
    @HiltViewModelMap
    public abstract ViewModel binds(AppRootViewModel vm);
  }
}
