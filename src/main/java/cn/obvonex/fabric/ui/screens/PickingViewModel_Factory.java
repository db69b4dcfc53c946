/*
 * Builds PickingViewModel objects for Dagger: the factory keeps a StocktakeRepository provider,
 * and each get call asks that provider for a repository and hands it to newInstance, which calls
 * the view model constructor.
 */
package cn.obvonex.fabric.ui.screens;

import cn.obvonex.fabric.data.repository.StocktakeRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PickingViewModel_Factory implements Factory<PickingViewModel> {
  private final Provider<StocktakeRepository> repoProvider;

  public PickingViewModel_Factory(Provider<StocktakeRepository> repoProvider) {
    this.repoProvider = repoProvider;
  }

  @Override
  public PickingViewModel get() {
    // A fresh view model is made on every call, since nothing here caches it.
    return newInstance(repoProvider.get());
  }

  public static PickingViewModel_Factory create(Provider<StocktakeRepository> repoProvider) {
    return new PickingViewModel_Factory(repoProvider);
  }

  public static PickingViewModel newInstance(StocktakeRepository repo) {
    return new PickingViewModel(repo);
  }
}
