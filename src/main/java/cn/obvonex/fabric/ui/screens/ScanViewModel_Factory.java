/*
 * Builds ScanViewModel objects for Dagger: the factory keeps a PdaScanManager provider, and each
 * get call takes a scan manager from it and passes it through newInstance into the view model
 * constructor.
 */
package cn.obvonex.fabric.ui.screens;

import cn.obvonex.fabric.core.scan.PdaScanManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ScanViewModel_Factory implements Factory<ScanViewModel> {
  private final Provider<PdaScanManager> scanManagerProvider;

  public ScanViewModel_Factory(Provider<PdaScanManager> scanManagerProvider) {
    this.scanManagerProvider = scanManagerProvider;
  }

  @Override
  public ScanViewModel get() {
    // A new view model comes back on every call.
    return newInstance(scanManagerProvider.get());
  }

  public static ScanViewModel_Factory create(Provider<PdaScanManager> scanManagerProvider) {
    return new ScanViewModel_Factory(scanManagerProvider);
  }

  public static ScanViewModel newInstance(PdaScanManager scanManager) {
    return new ScanViewModel(scanManager);
  }
}
