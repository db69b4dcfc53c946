/*
 * Builds UpdateViewModel objects for Dagger: the factory keeps an Updater provider, and each get
 * call takes an updater from it and passes it through newInstance into the view model constructor.
 */
package cn.obvonex.fabric.ui.screens;

import cn.obvonex.fabric.core.update.Updater;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class UpdateViewModel_Factory implements Factory<UpdateViewModel> {
  private final Provider<Updater> updaterProvider;

  public UpdateViewModel_Factory(Provider<Updater> updaterProvider) {
    this.updaterProvider = updaterProvider;
  }

  @Override
  public UpdateViewModel get() {
    // No instance is cached, so every call builds a new one.
    return newInstance(updaterProvider.get());
  }

  public static UpdateViewModel_Factory create(Provider<Updater> updaterProvider) {
    return new UpdateViewModel_Factory(updaterProvider);
  }

  public static UpdateViewModel newInstance(Updater updater) {
    return new UpdateViewModel(updater);
  }
}
