/*
 * Creates the ProfileManager from an AccountApi, a Logger and a NetworkManager taken from
 * providers, handing them to the module and refusing a null result. In the component this factory
 * sits behind DoubleCheck, so the repository and the change queue both receive the one manager it
 * builds.
 */
package com.weather.android.profilekit.consent.di;

import com.weather.android.profilekit.consent.api.AccountApi;
import com.weather.android.profilekit.consent.api.NetworkManager;
import com.weather.android.profilekit.logging.Logger;
import com.weather.android.profilekit.profile.ProfileManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ProfileModule_ProvideProfileManagerFactory
    implements Factory<ProfileManager> {
  private final ProfileModule module;

  private final Provider<AccountApi> accountApiProvider;

  private final Provider<Logger> loggerProvider;

  private final Provider<NetworkManager> networkManagerProvider;

  public ProfileModule_ProvideProfileManagerFactory(
      ProfileModule module,
      Provider<AccountApi> accountApiProvider,
      Provider<Logger> loggerProvider,
      Provider<NetworkManager> networkManagerProvider) {
    this.module = module;
    this.accountApiProvider = accountApiProvider;
    this.loggerProvider = loggerProvider;
    this.networkManagerProvider = networkManagerProvider;
  }

  @Override
  public ProfileManager get() {
    // The three providers are read in parameter order on each call. The account API lookup in turn
    // builds a Retrofit.Builder from the shared HTTP client.
    return Preconditions.checkNotNull(
      module.provideProfileManager(
          accountApiProvider.get(), loggerProvider.get(), networkManagerProvider.get()),
      "Cannot return null from a non-@Nullable @Provides method");
  }

  public static ProfileModule_ProvideProfileManagerFactory create(
      ProfileModule module,
      Provider<AccountApi> accountApiProvider,
      Provider<Logger> loggerProvider,
      Provider<NetworkManager> networkManagerProvider) {
    return new ProfileModule_ProvideProfileManagerFactory(
        module, accountApiProvider, loggerProvider, networkManagerProvider);
  }
}
