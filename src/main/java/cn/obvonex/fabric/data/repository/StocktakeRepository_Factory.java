/*
 * Produces StocktakeRepository instances from an ApiService provider. get() resolves the provider
 * and forwards the result to newInstance. The static newInstance can also be called directly when
 * an ApiService is already at hand.
 */
package cn.obvonex.fabric.data.repository;

import cn.obvonex.fabric.data.remote.ApiService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class StocktakeRepository_Factory implements Factory<StocktakeRepository> {
  private final Provider<ApiService> apiServiceProvider;

  public StocktakeRepository_Factory(Provider<ApiService> apiServiceProvider) {
    this.apiServiceProvider = apiServiceProvider;
  }

  @Override
  public StocktakeRepository get() {
    // This factory keeps no instance, so repeated get() calls each build a new repository around
    // whatever ApiService the provider returns.
    return newInstance(apiServiceProvider.get());
  }

  public static StocktakeRepository_Factory create(Provider<ApiService> apiServiceProvider) {
    return new StocktakeRepository_Factory(apiServiceProvider);
  }

  public static StocktakeRepository newInstance(ApiService apiService) {
    return new StocktakeRepository(apiService);
  }
}
