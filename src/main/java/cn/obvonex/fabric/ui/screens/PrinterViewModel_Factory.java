/*
 * Builds PrinterViewModel objects for Dagger: the factory stores a LabelPrinter provider, and each
 * get call fetches a printer from it and passes it through newInstance to the view model
 * constructor.
 */
package cn.obvonex.fabric.ui.screens;

import cn.obvonex.fabric.core.print.LabelPrinter;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PrinterViewModel_Factory implements Factory<PrinterViewModel> {
  private final Provider<LabelPrinter> printerProvider;

  public PrinterViewModel_Factory(Provider<LabelPrinter> printerProvider) {
    this.printerProvider = printerProvider;
  }

  @Override
  public PrinterViewModel get() {
    // Each call creates a new view model rather than reusing one.
    return newInstance(printerProvider.get());
  }

  public static PrinterViewModel_Factory create(Provider<LabelPrinter> printerProvider) {
    return new PrinterViewModel_Factory(printerProvider);
  }

  public static PrinterViewModel newInstance(LabelPrinter printer) {
    return new PrinterViewModel(printer);
  }
}
