/*
 * Supplies the ConsentRepository to Dagger by reading five providers (database, account API,
 * profile manager, logger and network manager) and passing their values to the module's
 * provideConsentRepository(). A null result throws NullPointerException with the fixed message.
 */
package com.weather.android.profilekit.consent.di;

import com.weather.android.profilekit.consent.ConsentDatabase;
import com.weather.android.profilekit.consent.ConsentRepository;
import com.weather.android.profilekit.consent.api.AccountApi;
import com.weather.android.profilekit.consent.api.NetworkManager;
import com.weather.android.profilekit.logging.Logger;
import com.weather.android.profilekit.profile.ProfileManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ProfileModule_ProvideConsentRepositoryFactory
    implements Factory<ConsentRepository> {
  private final ProfileModule module;

  private final Provider<ConsentDatabase> consentDbProvider;

  private final Provider<AccountApi> accountApiProvider;

  private final Provider<ProfileManager> profileManagerProvider;

  private final Provider<Logger> loggerProvider;

  private final Provider<NetworkManager> networkManagerProvider;

  /**
   * Only stores the providers; nothing is resolved until get(), which lets the component build
   * this factory before any dependency exists.
   */
  public ProfileModule_ProvideConsentRepositoryFactory(
      ProfileModule module,
      Provider<ConsentDatabase> consentDbProvider,
      Provider<AccountApi> accountApiProvider,
      Provider<ProfileManager> profileManagerProvider,
      Provider<Logger> loggerProvider,
      Provider<NetworkManager> networkManagerProvider) {
    this.module = module;
    this.consentDbProvider = consentDbProvider;
    this.accountApiProvider = accountApiProvider;
    this.profileManagerProvider = profileManagerProvider;
    this.loggerProvider = loggerProvider;
    this.networkManagerProvider = networkManagerProvider;
  }

  @Override
  public ConsentRepository get() {
    // Unlike the queue, the repository also takes an AccountApi. In the component that provider is
    // not cached, so this call builds a fresh AccountApi, while an already-built profile manager
    // holds an earlier one.
    return Preconditions.checkNotNull(
      module.provideConsentRepository(
          consentDbProvider.get(),
          accountApiProvider.get(),
          profileManagerProvider.get(),
          loggerProvider.get(),
          networkManagerProvider.get()),
      "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static entry point used by the component; it does the same as the constructor and takes its
   * arguments in the same order.
   */
  public static ProfileModule_ProvideConsentRepositoryFactory create(
      ProfileModule module,
      Provider<ConsentDatabase> consentDbProvider,
      Provider<AccountApi> accountApiProvider,
      Provider<ProfileManager> profileManagerProvider,
      Provider<Logger> loggerProvider,
      Provider<NetworkManager> networkManagerProvider) {
    return new ProfileModule_ProvideConsentRepositoryFactory(
        module,
        consentDbProvider,
        accountApiProvider,
        profileManagerProvider,
        loggerProvider,
        networkManagerProvider);
  }
}
