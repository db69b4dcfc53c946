/*
 * Builds LabelPrinter objects for Dagger. Each get() call asks the stored Context provider for a
 * Context and hands it to newInstance, so every call constructs a new printer and nothing is
 * cached here.
 */
package cn.obvonex.fabric.core.print;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LabelPrinter_Factory implements Factory<LabelPrinter> {
  private final Provider<Context> contextProvider;

  public LabelPrinter_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public LabelPrinter get() {
    return newInstance(contextProvider.get());
  }

  public static LabelPrinter_Factory create(Provider<Context> contextProvider) {
    return new LabelPrinter_Factory(contextProvider);
  }

  public static LabelPrinter newInstance(Context context) {
    return new LabelPrinter(context);
  }
}
