/*
 * Assembles FindGoodsViewModel from four collaborators: a stock-take repository, a PDA scan
 * manager, scan feedback and a label printer. Each is held as a provider. get() resolves all four
 * on every call and passes them to newInstance, which invokes the constructor.
 */
package cn.obvonex.fabric.ui.screens;

import cn.obvonex.fabric.core.print.LabelPrinter;
import cn.obvonex.fabric.core.scan.PdaScanManager;
import cn.obvonex.fabric.core.scan.ScanFeedback;
import cn.obvonex.fabric.data.repository.StocktakeRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class FindGoodsViewModel_Factory implements Factory<FindGoodsViewModel> {
  private final Provider<StocktakeRepository> repoProvider;

  private final Provider<PdaScanManager> scanManagerProvider;

  private final Provider<ScanFeedback> feedbackProvider;

  private final Provider<LabelPrinter> printerProvider;

  public FindGoodsViewModel_Factory(Provider<StocktakeRepository> repoProvider,
      Provider<PdaScanManager> scanManagerProvider, Provider<ScanFeedback> feedbackProvider,
      Provider<LabelPrinter> printerProvider) {
    this.repoProvider = repoProvider;
    this.scanManagerProvider = scanManagerProvider;
    this.feedbackProvider = feedbackProvider;
    this.printerProvider = printerProvider;
  }

  @Override
  public FindGoodsViewModel get() {
    // Providers are resolved left to right in constructor order. If any provider throws, no view
    // model is built and the exception reaches the caller.
    return newInstance(repoProvider.get(), scanManagerProvider.get(), feedbackProvider.get(), printerProvider.get());
  }

  public static FindGoodsViewModel_Factory create(Provider<StocktakeRepository> repoProvider,
      Provider<PdaScanManager> scanManagerProvider, Provider<ScanFeedback> feedbackProvider,
      Provider<LabelPrinter> printerProvider) {
    return new FindGoodsViewModel_Factory(repoProvider, scanManagerProvider, feedbackProvider, printerProvider);
  }

  /**
   * This static entry point bypasses the providers, for use when the four dependencies already
   * exist. Its parameter order must stay in step with the FindGoodsViewModel constructor.
   */
  public static FindGoodsViewModel newInstance(StocktakeRepository repo, PdaScanManager scanManager,
      ScanFeedback feedback, LabelPrinter printer) {
    return new FindGoodsViewModel(repo, scanManager, feedback, printer);
  }
}
