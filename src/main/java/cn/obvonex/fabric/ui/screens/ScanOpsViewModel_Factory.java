/*
 * Builds ScanOpsViewModel objects for Dagger from three providers, one each for a
 * StocktakeRepository, a PdaScanManager and a ScanFeedback. The constructor only stores them,
 * values are fetched in get, and newInstance passes them to the view model constructor in the same
 * order.
 */
package cn.obvonex.fabric.ui.screens;

import cn.obvonex.fabric.core.scan.PdaScanManager;
import cn.obvonex.fabric.core.scan.ScanFeedback;
import cn.obvonex.fabric.data.repository.StocktakeRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ScanOpsViewModel_Factory implements Factory<ScanOpsViewModel> {
  private final Provider<StocktakeRepository> repoProvider;

  private final Provider<PdaScanManager> scanManagerProvider;

  private final Provider<ScanFeedback> feedbackProvider;

  public ScanOpsViewModel_Factory(Provider<StocktakeRepository> repoProvider,
      Provider<PdaScanManager> scanManagerProvider, Provider<ScanFeedback> feedbackProvider) {
    this.repoProvider = repoProvider;
    this.scanManagerProvider = scanManagerProvider;
    this.feedbackProvider = feedbackProvider;
  }

  @Override
  public ScanOpsViewModel get() {
    // Java evaluates these arguments left to right, so the repository is requested first, then the
    // scan manager, then the feedback, and a provider that throws stops the later ones from being
    // asked.
    return newInstance(repoProvider.get(), scanManagerProvider.get(), feedbackProvider.get());
  }

  public static ScanOpsViewModel_Factory create(Provider<StocktakeRepository> repoProvider,
      Provider<PdaScanManager> scanManagerProvider, Provider<ScanFeedback> feedbackProvider) {
    return new ScanOpsViewModel_Factory(repoProvider, scanManagerProvider, feedbackProvider);
  }

  public static ScanOpsViewModel newInstance(StocktakeRepository repo, PdaScanManager scanManager,
      ScanFeedback feedback) {
    return new ScanOpsViewModel(repo, scanManager, feedback);
  }
}
