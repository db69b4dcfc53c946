/*
 * Builds AppRootViewModel from two providers, one for DataStoreManager and one for AuthRepository.
 * get() resolves both on every call and passes them by position to newInstance, which calls the
 * view-model constructor.
 */
package cn.obvonex.fabric.ui.screens;

import cn.obvonex.fabric.data.local.DataStoreManager;
import cn.obvonex.fabric.data.repository.AuthRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AppRootViewModel_Factory implements Factory<AppRootViewModel> {
  private final Provider<DataStoreManager> dataStoreProvider;

  private final Provider<AuthRepository> authRepositoryProvider;

  public AppRootViewModel_Factory(Provider<DataStoreManager> dataStoreProvider,
      Provider<AuthRepository> authRepositoryProvider) {
    this.dataStoreProvider = dataStoreProvider;
    this.authRepositoryProvider = authRepositoryProvider;
  }

  @Override
  public AppRootViewModel get() {
    // Argument order must match newInstance and the constructor: data store first, repository
    // second. The two types differ, so a swap would fail to compile rather than wire the wrong
    // object.
    return newInstance(dataStoreProvider.get(), authRepositoryProvider.get());
  }

  public static AppRootViewModel_Factory create(Provider<DataStoreManager> dataStoreProvider,
      Provider<AuthRepository> authRepositoryProvider) {
    return new AppRootViewModel_Factory(dataStoreProvider, authRepositoryProvider);
  }

  public static AppRootViewModel newInstance(DataStoreManager dataStore,
      AuthRepository authRepository) {
    return new AppRootViewModel(dataStore, authRepository);
  }
}
