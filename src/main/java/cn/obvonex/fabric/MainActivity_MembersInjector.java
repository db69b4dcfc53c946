/*
 * Dagger members injector for MainActivity: injectMembers takes one PdaScanManager from the
 * provider and assigns it to the activity's scanManager field.
 */
package cn.obvonex.fabric;

import cn.obvonex.fabric.core.scan.PdaScanManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<PdaScanManager> scanManagerProvider;

  public MainActivity_MembersInjector(Provider<PdaScanManager> scanManagerProvider) {
    this.scanManagerProvider = scanManagerProvider;
  }

  public static MembersInjector<MainActivity> create(Provider<PdaScanManager> scanManagerProvider) {
    return new MainActivity_MembersInjector(scanManagerProvider);
  }

  @Override
  public void injectMembers(MainActivity instance) {
    // Calls get() on every injection, so whether the manager is shared or new depends on the
    // provider's binding, not on this class.
    injectScanManager(instance, scanManagerProvider.get());
  }

  public static void injectScanManager(MainActivity instance, PdaScanManager scanManager) {
    // Writes the field directly, so scanManager cannot be private.
    instance.scanManager = scanManager;
  }
}
