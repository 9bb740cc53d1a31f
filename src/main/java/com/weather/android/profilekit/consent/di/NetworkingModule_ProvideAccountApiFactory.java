/*
 * Builds the AccountApi by first pulling a Retrofit.Builder from the injected provider and passing
 * it to the module, rejecting a null result.
 */
package com.weather.android.profilekit.consent.di;

import com.weather.android.profilekit.consent.api.AccountApi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class NetworkingModule_ProvideAccountApiFactory implements Factory<AccountApi> {
  private final NetworkingModule module;

  private final Provider<Retrofit.Builder> retrofitBuilderProvider;

  public NetworkingModule_ProvideAccountApiFactory(
      NetworkingModule module, Provider<Retrofit.Builder> retrofitBuilderProvider) {
    this.module = module;
    this.retrofitBuilderProvider = retrofitBuilderProvider;
  }

  @Override
  public AccountApi get() {
    // The builder is fetched inside get() rather than in the constructor, so the chain down to the
    // HTTP client is resolved only when an AccountApi is needed. Each call yields a new API object
    // unless the caller caches it.
    return Preconditions.checkNotNull(
      module.provideAccountApi(retrofitBuilderProvider.get()),
      "Cannot return null from a non-@Nullable @Provides method");
  }

  public static NetworkingModule_ProvideAccountApiFactory create(
      NetworkingModule module, Provider<Retrofit.Builder> retrofitBuilderProvider) {
    return new NetworkingModule_ProvideAccountApiFactory(module, retrofitBuilderProvider);
  }
}
