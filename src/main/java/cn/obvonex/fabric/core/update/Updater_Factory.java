/*
 * Constructs Updater objects for the dependency graph. The Context provider given to create or the
 * constructor is read once per get(). newInstance also lets callers build an Updater straight from
 * a Context, without a provider.
 */
package cn.obvonex.fabric.core.update;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class Updater_Factory implements Factory<Updater> {
  private final Provider<Context> contextProvider;

  public Updater_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public Updater get() {
    return newInstance(contextProvider.get());
  }

  public static Updater_Factory create(Provider<Context> contextProvider) {
    return new Updater_Factory(contextProvider);
  }

  public static Updater newInstance(Context context) {
    return new Updater(context);
  }
}
