/*
 * Builds PickTaskReminderViewModel from a StocktakeRepository provider and a DataStoreManager
 * provider. get() resolves both on every call and passes them to newInstance, which calls the
 * constructor with the repository first.
 */
package cn.obvonex.fabric.ui.screens;

import cn.obvonex.fabric.data.local.DataStoreManager;
import cn.obvonex.fabric.data.repository.StocktakeRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PickTaskReminderViewModel_Factory implements Factory<PickTaskReminderViewModel> {
  private final Provider<StocktakeRepository> repoProvider;

  private final Provider<DataStoreManager> dataStoreProvider;

  public PickTaskReminderViewModel_Factory(Provider<StocktakeRepository> repoProvider,
      Provider<DataStoreManager> dataStoreProvider) {
    this.repoProvider = repoProvider;
    this.dataStoreProvider = dataStoreProvider;
  }

  @Override
  public PickTaskReminderViewModel get() {
    // Each call resolves the providers again, so any reuse of the repository or data store depends
    // on those providers, not on this factory.
    return newInstance(repoProvider.get(), dataStoreProvider.get());
  }

  public static PickTaskReminderViewModel_Factory create(Provider<StocktakeRepository> repoProvider,
      Provider<DataStoreManager> dataStoreProvider) {
    return new PickTaskReminderViewModel_Factory(repoProvider, dataStoreProvider);
  }

  public static PickTaskReminderViewModel newInstance(StocktakeRepository repo,
      DataStoreManager dataStore) {
    return new PickTaskReminderViewModel(repo, dataStore);
  }
}
