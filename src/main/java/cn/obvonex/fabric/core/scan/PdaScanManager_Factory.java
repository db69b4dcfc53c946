/*
 * Supplies PdaScanManager objects to Dagger. get() resolves the stored Context provider afresh
 * each time and passes the result to newInstance, which calls the constructor. No instance is
 * kept, so two calls give two separate scan managers.
 */
package cn.obvonex.fabric.core.scan;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PdaScanManager_Factory implements Factory<PdaScanManager> {
  private final Provider<Context> contextProvider;

  public PdaScanManager_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public PdaScanManager get() {
    return newInstance(contextProvider.get());
  }

  public static PdaScanManager_Factory create(Provider<Context> contextProvider) {
    return new PdaScanManager_Factory(contextProvider);
  }

  public static PdaScanManager newInstance(Context context) {
    return new PdaScanManager(context);
  }
}
