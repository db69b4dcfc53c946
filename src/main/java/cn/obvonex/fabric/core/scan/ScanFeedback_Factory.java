/*
 * Creates ScanFeedback objects on demand. create wraps a Context provider, and each get() resolves
 * that provider before delegating to newInstance. Nothing is cached, so every get() constructs a
 * fresh ScanFeedback.
 */
package cn.obvonex.fabric.core.scan;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ScanFeedback_Factory implements Factory<ScanFeedback> {
  private final Provider<Context> contextProvider;

  public ScanFeedback_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ScanFeedback get() {
    return newInstance(contextProvider.get());
  }

  public static ScanFeedback_Factory create(Provider<Context> contextProvider) {
    return new ScanFeedback_Factory(contextProvider);
  }

  public static ScanFeedback newInstance(Context context) {
    return new ScanFeedback(context);
  }
}
