/*
 * Produces the ChangeQueue by collecting the consent database, profile manager, logger and network
 * manager from their providers and passing them to the module's provideChangeQueue(), which must
 * not return null. The providers are stored at construction and read only inside get(). As a
 * result, none of these dependencies is built until a queue is requested.
 */
package com.weather.android.profilekit.consent.di;

import com.weather.android.profilekit.consent.ConsentDatabase;
import com.weather.android.profilekit.consent.api.NetworkManager;
import com.weather.android.profilekit.consent.queue.ChangeQueue;
import com.weather.android.profilekit.logging.Logger;
import com.weather.android.profilekit.profile.ProfileManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ProfileModule_ProvideChangeQueueFactory implements Factory<ChangeQueue> {
  private final ProfileModule module;

  private final Provider<ConsentDatabase> consentDbProvider;

  private final Provider<ProfileManager> profileManagerProvider;

  private final Provider<Logger> loggerProvider;

  private final Provider<NetworkManager> networkManagerProvider;

  public ProfileModule_ProvideChangeQueueFactory(
      ProfileModule module,
      Provider<ConsentDatabase> consentDbProvider,
      Provider<ProfileManager> profileManagerProvider,
      Provider<Logger> loggerProvider,
      Provider<NetworkManager> networkManagerProvider) {
    this.module = module;
    this.consentDbProvider = consentDbProvider;
    this.profileManagerProvider = profileManagerProvider;
    this.loggerProvider = loggerProvider;
    this.networkManagerProvider = networkManagerProvider;
  }

  @Override
  public ChangeQueue get() {
    // Arguments are fetched left to right in the order the module method declares them. In the
    // component, the profile manager provider also resolves the account API, logger and network
    // manager, so the first call here can trigger most of the graph.
    return Preconditions.checkNotNull(
      module.provideChangeQueue(
          consentDbProvider.get(),
          profileManagerProvider.get(),
          loggerProvider.get(),
          networkManagerProvider.get()),
      "Cannot return null from a non-@Nullable @Provides method");
  }

  public static ProfileModule_ProvideChangeQueueFactory create(
      ProfileModule module,
      Provider<ConsentDatabase> consentDbProvider,
      Provider<ProfileManager> profileManagerProvider,
      Provider<Logger> loggerProvider,
      Provider<NetworkManager> networkManagerProvider) {
    return new ProfileModule_ProvideChangeQueueFactory(
        module,
        consentDbProvider,
        profileManagerProvider,
        loggerProvider,
        networkManagerProvider);
  }
}
