/*
 * Supplies the OkHttpClient from NetworkingModule to Dagger, calling provideOkHttp() on every
 * get() and throwing if it returns null. The component's DoubleCheck wrapper makes the client one
 * shared instance.
 */
package com.weather.android.profilekit.consent.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import okhttp3.OkHttpClient;

public final class NetworkingModule_ProvideOkHttpFactory implements Factory<OkHttpClient> {
  private final NetworkingModule module;

  public NetworkingModule_ProvideOkHttpFactory(NetworkingModule module) {
    this.module = module;
  }

  @Override
  public OkHttpClient get() {
    return Preconditions.checkNotNull(
      module.provideOkHttp(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static NetworkingModule_ProvideOkHttpFactory create(NetworkingModule module) {
    return new NetworkingModule_ProvideOkHttpFactory(module);
  }
}
