/*
 * Creates InOutListViewModel from a single StocktakeRepository provider. get() resolves the
 * provider on each call and passes the repository to newInstance, which runs the constructor.
 */
package cn.obvonex.fabric.ui.screens;

import cn.obvonex.fabric.data.repository.StocktakeRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class InOutListViewModel_Factory implements Factory<InOutListViewModel> {
  private final Provider<StocktakeRepository> repoProvider;

  public InOutListViewModel_Factory(Provider<StocktakeRepository> repoProvider) {
    this.repoProvider = repoProvider;
  }

  @Override
  public InOutListViewModel get() {
    // Nothing is stored between calls, so every get() yields a new view model.
    return newInstance(repoProvider.get());
  }

  public static InOutListViewModel_Factory create(Provider<StocktakeRepository> repoProvider) {
    return new InOutListViewModel_Factory(repoProvider);
  }

  public static InOutListViewModel newInstance(StocktakeRepository repo) {
    return new InOutListViewModel(repo);
  }
}
