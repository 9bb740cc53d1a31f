/*
 * Adapts the module's database method to Dagger's Factory interface: each get() asks the module
 * for a ConsentDatabase and fails fast if it returns null.
 */
package com.weather.android.profilekit.consent.di;

import com.weather.android.profilekit.consent.ConsentDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ConsentModule_ProvideConsentDbFactory implements Factory<ConsentDatabase> {
  private final ConsentModule module;

  public ConsentModule_ProvideConsentDbFactory(ConsentModule module) {
    this.module = module;
  }

  @Override
  public ConsentDatabase get() {
    // The module is called on every get(); any caching comes from the provider that wraps this
    // factory.
    return Preconditions.checkNotNull(
      module.provideConsentDb(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static ConsentModule_ProvideConsentDbFactory create(ConsentModule module) {
    return new ConsentModule_ProvideConsentDbFactory(module);
  }
}
