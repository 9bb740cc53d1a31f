package com.weather.android.profilekit.consent.di;

import com.weather.android.profilekit.consent.api.NetworkManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ConsentModule_ProvideNetworkManagerFactory implements Factory<NetworkManager> {
  private final ConsentModule module;

  public ConsentModule_ProvideNetworkManagerFactory(ConsentModule module) {
    this.module = module;
  }

  @Override
  public NetworkManager get() {
    return Preconditions.checkNotNull(
      module.provideNetworkManager(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static ConsentModule_ProvideNetworkManagerFactory create(ConsentModule module) {
    return new ConsentModule_ProvideNetworkManagerFactory(module);
  }
}
