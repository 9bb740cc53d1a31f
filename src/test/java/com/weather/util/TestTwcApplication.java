package com.weather.util;

import com.weather.util.app.AbstractTwcApplication;

/** The smallest app on the util library's base, for tests of code that needs the app context. */
public class TestTwcApplication extends AbstractTwcApplication {
}
