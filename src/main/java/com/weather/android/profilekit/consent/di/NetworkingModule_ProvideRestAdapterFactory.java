/*
 * Turns the shared OkHttpClient into a Retrofit.Builder: get() takes a client from the provider,
 * hands it to the module and rejects a null result.
 */
package com.weather.android.profilekit.consent.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public final class NetworkingModule_ProvideRestAdapterFactory
    implements Factory<Retrofit.Builder> {
  private final NetworkingModule module;

  private final Provider<OkHttpClient> clientProvider;

  public NetworkingModule_ProvideRestAdapterFactory(
      NetworkingModule module, Provider<OkHttpClient> clientProvider) {
    this.module = module;
    this.clientProvider = clientProvider;
  }

  @Override
  public Retrofit.Builder get() {
    // Nothing is cached here or in the component, so each AccountApi build gets its own
    // Retrofit.Builder. The client inside it comes from the DoubleCheck provider and is always the
    // same one.
    return Preconditions.checkNotNull(
      module.provideRestAdapter(clientProvider.get()),
      "Cannot return null from a non-@Nullable @Provides method");
  }

  public static NetworkingModule_ProvideRestAdapterFactory create(
      NetworkingModule module, Provider<OkHttpClient> clientProvider) {
    return new NetworkingModule_ProvideRestAdapterFactory(module, clientProvider);
  }
}
