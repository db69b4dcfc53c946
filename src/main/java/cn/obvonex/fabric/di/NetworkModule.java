package cn.obvonex.fabric.di;

import cn.obvonex.fabric.BuildConfig;
import cn.obvonex.fabric.data.remote.ApiService;
import cn.obvonex.fabric.data.remote.AuthInterceptor;

import dagger.Module;
import dagger.Provides;
import dagger.hilt.InstallIn;
import dagger.hilt.components.SingletonComponent;

import java.util.concurrent.TimeUnit;

import javax.inject.Singleton;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The app's HTTP stack: OkHttp with AuthInterceptor, Retrofit with Gson on the server's base URL.
 * The base URL is the system property "warehouse.baseUrl" when set (a run points it at a local
 * server), else BuildConfig.BASE_URL.
 */
@Module
@InstallIn(SingletonComponent.class)
public final class NetworkModule {
  private NetworkModule() {
  }

  public static String baseUrl() {
    return System.getProperty("warehouse.baseUrl", BuildConfig.BASE_URL);
  }

  @Provides
  @Singleton
  static OkHttpClient provideOkHttpClient(AuthInterceptor authInterceptor) {
    return new OkHttpClient.Builder()
        .addInterceptor(authInterceptor)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build();
  }

  @Provides
  @Singleton
  static Retrofit provideRetrofit(OkHttpClient client) {
    return new Retrofit.Builder()
        .baseUrl(baseUrl())
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build();
  }

  @Provides
  @Singleton
  static ApiService provideApiService(Retrofit retrofit) {
    return retrofit.create(ApiService.class);
  }
}
