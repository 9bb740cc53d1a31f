/*
 * Wires the consent, networking, log and profile modules into one object graph and exposes the
 * repository, change queue and profile manager built from it. The Builder collects the four
 * modules, build() rejects any that are unset, and the constructor runs initialize() once to chain
 * the factories together. Providers wrapped in DoubleCheck create their object on the first get()
 * and return that same instance afterwards. That makes the database, HTTP client, logger, network
 * manager, profile manager, repository and queue shared within one component. The Retrofit builder
 * and AccountApi factories are not wrapped, so each lookup builds a new one.
 */
package com.weather.android.profilekit.consent.di;

import com.weather.android.profilekit.consent.ConsentDatabase;
import com.weather.android.profilekit.consent.ConsentRepository;
import com.weather.android.profilekit.consent.api.NetworkManager;
import com.weather.android.profilekit.consent.queue.ChangeQueue;
import com.weather.android.profilekit.logging.Logger;
import com.weather.android.profilekit.profile.ProfileManager;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class DaggerConsentComponent implements ConsentComponent {
  private Provider<ConsentDatabase> provideConsentDbProvider;

  private Provider<Logger> provideLogProvider;

  private Provider<OkHttpClient> provideOkHttpProvider;

  /**
   * Typed as the concrete factory rather than a Provider and not cached, so every get() asks the
   * module for a fresh Retrofit.Builder over the shared client.
   */
  private NetworkingModule_ProvideRestAdapterFactory provideRestAdapterProvider;

  private NetworkingModule_ProvideAccountApiFactory provideAccountApiProvider;

  private Provider<ProfileManager> provideProfileManagerProvider;

  private Provider<NetworkManager> provideNetworkManagerProvider;

  private Provider<ConsentRepository> provideConsentRepositoryProvider;

  private Provider<ChangeQueue> provideChangeQueueProvider;

  private DaggerConsentComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Order matters because each factory receives provider fields that must already be assigned: the
   * rest adapter factory needs provideOkHttpProvider, and the account API factory needs
   * provideRestAdapterProvider. Moving a line above its inputs would pass null. No dependency is
   * created here, only at its first get().
   */
  private void initialize(final Builder builder) {

    this.provideConsentDbProvider =
        DoubleCheck.provider(
            ConsentModule_ProvideConsentDbFactory.create(builder.consentModule));

    this.provideOkHttpProvider =
        DoubleCheck.provider(NetworkingModule_ProvideOkHttpFactory.create(builder.networkingModule));

    this.provideRestAdapterProvider =
        NetworkingModule_ProvideRestAdapterFactory.create(
            builder.networkingModule, provideOkHttpProvider);

    this.provideAccountApiProvider =
        NetworkingModule_ProvideAccountApiFactory.create(
            builder.networkingModule, provideRestAdapterProvider);

    this.provideLogProvider =
        DoubleCheck.provider(LogModule_ProvideLogFactory.create(builder.logModule));

    this.provideNetworkManagerProvider =
        DoubleCheck.provider(
            ConsentModule_ProvideNetworkManagerFactory.create(builder.consentModule));

    // The profile manager depends on the account API, logger and network manager, so those
    // providers are assigned above. The repository and queue below reuse this single cached
    // manager.
    this.provideProfileManagerProvider =
        DoubleCheck.provider(
            ProfileModule_ProvideProfileManagerFactory.create(
                builder.profileModule,
                provideAccountApiProvider,
                provideLogProvider,
                provideNetworkManagerProvider));

    this.provideConsentRepositoryProvider =
        DoubleCheck.provider(
            ProfileModule_ProvideConsentRepositoryFactory.create(
                builder.profileModule,
                provideConsentDbProvider,
                provideAccountApiProvider,
                provideProfileManagerProvider,
                provideLogProvider,
                provideNetworkManagerProvider));

    this.provideChangeQueueProvider =
        DoubleCheck.provider(
            ProfileModule_ProvideChangeQueueFactory.create(
                builder.profileModule,
                provideConsentDbProvider,
                provideProfileManagerProvider,
                provideLogProvider,
                provideNetworkManagerProvider));
  }

  @Override
  public ConsentRepository consentRepository() {
    return provideConsentRepositoryProvider.get();
  }

  @Override
  public ChangeQueue changeQueue() {
    return provideChangeQueueProvider.get();
  }

  @Override
  public ProfileManager profileManager() {
    return provideProfileManagerProvider.get();
  }

  public static final class Builder {
    private ProfileModule profileModule;

    private ConsentModule consentModule;

    private NetworkingModule networkingModule;

    private LogModule logModule;

    private Builder() {}

    /**
     * All four modules are required. The checks run in this order, so when several are missing the
     * message names the consent module first.
     */
    public ConsentComponent build() {
      if (consentModule == null) {
        throw new IllegalStateException(ConsentModule.class.getCanonicalName() + " must be set");
      }
      if (networkingModule == null) {
        throw new IllegalStateException(NetworkingModule.class.getCanonicalName() + " must be set");
      }
      if (logModule == null) {
        throw new IllegalStateException(LogModule.class.getCanonicalName() + " must be set");
      }
      if (profileModule == null) {
        throw new IllegalStateException(ProfileModule.class.getCanonicalName() + " must be set");
      }
      return new DaggerConsentComponent(this);
    }

    /**
     * checkNotNull rejects null at set time, so build() only ever sees an unset module as null.
     * Calling this again replaces the earlier module.
     */
    public Builder profileModule(ProfileModule profileModule) {
      this.profileModule = Preconditions.checkNotNull(profileModule);
      return this;
    }

    public Builder consentModule(ConsentModule consentModule) {
      this.consentModule = Preconditions.checkNotNull(consentModule);
      return this;
    }

    public Builder networkingModule(NetworkingModule networkingModule) {
      this.networkingModule = Preconditions.checkNotNull(networkingModule);
      return this;
    }

    public Builder logModule(LogModule logModule) {
      this.logModule = Preconditions.checkNotNull(logModule);
      return this;
    }
  }
}
