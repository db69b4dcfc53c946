/*
 * Creates PickDetailViewModel from a stock-take repository, a PDA scan manager and a
 * SavedStateHandle, each reached through a provider. get() resolves the three providers in
 * constructor order and passes them to newInstance. The class holds no state besides these
 * providers.
 */
package cn.obvonex.fabric.ui.screens;

import androidx.lifecycle.SavedStateHandle;

import cn.obvonex.fabric.core.scan.PdaScanManager;
import cn.obvonex.fabric.data.repository.StocktakeRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PickDetailViewModel_Factory implements Factory<PickDetailViewModel> {
  private final Provider<StocktakeRepository> repoProvider;

  private final Provider<PdaScanManager> scanManagerProvider;

  /**
   * In Hilt a SavedStateHandle belongs to one view model. Its provider is resolved on each get()
   * and the result is never cached in this factory.
   */
  private final Provider<SavedStateHandle> savedStateProvider;

  public PickDetailViewModel_Factory(Provider<StocktakeRepository> repoProvider,
      Provider<PdaScanManager> scanManagerProvider, Provider<SavedStateHandle> savedStateProvider) {
    this.repoProvider = repoProvider;
    this.scanManagerProvider = scanManagerProvider;
    this.savedStateProvider = savedStateProvider;
  }

  @Override
  public PickDetailViewModel get() {
    return newInstance(repoProvider.get(), scanManagerProvider.get(), savedStateProvider.get());
  }

  public static PickDetailViewModel_Factory create(Provider<StocktakeRepository> repoProvider,
      Provider<PdaScanManager> scanManagerProvider, Provider<SavedStateHandle> savedStateProvider) {
    return new PickDetailViewModel_Factory(repoProvider, scanManagerProvider, savedStateProvider);
  }

  /**
   * The parameter order must match the PickDetailViewModel constructor: repository, then scan
   * manager, then saved state.
   */
  public static PickDetailViewModel newInstance(StocktakeRepository repo,
      PdaScanManager scanManager, SavedStateHandle savedState) {
    return new PickDetailViewModel(repo, scanManager, savedState);
  }
}
