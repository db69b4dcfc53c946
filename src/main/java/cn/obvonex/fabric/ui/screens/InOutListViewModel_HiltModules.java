/*
 * Registers InOutListViewModel with Hilt. The KeyModule entry maps the class's lazy key to true in
 * the key set, and the BindsModule entry binds the injected InOutListViewModel as a ViewModel
 * under the same key. Both entries must use the same class key for the lookup to work.
 */
package cn.obvonex.fabric.ui.screens;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class InOutListViewModel_HiltModules {
  private InOutListViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(InOutListViewModel.class)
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
    @LazyClassKey(InOutListViewModel.class)
    @IntoMap
    @HiltViewModelMap
    public abstract ViewModel binds(InOutListViewModel vm);
  }
}
