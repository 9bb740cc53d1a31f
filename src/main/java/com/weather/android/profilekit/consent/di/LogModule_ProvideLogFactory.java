/*
 * Lets Dagger obtain the Logger from LogModule: get() forwards to provideLog() each time and
 * throws if the module returns null. DaggerConsentComponent wraps this factory in DoubleCheck, so
 * the module is asked once per component.
 */
package com.weather.android.profilekit.consent.di;

import com.weather.android.profilekit.logging.Logger;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class LogModule_ProvideLogFactory implements Factory<Logger> {
  private final LogModule module;

  public LogModule_ProvideLogFactory(LogModule module) {
    this.module = module;
  }

  @Override
  public Logger get() {
    return Preconditions.checkNotNull(
      module.provideLog(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static LogModule_ProvideLogFactory create(LogModule module) {
    return new LogModule_ProvideLogFactory(module);
  }
}
