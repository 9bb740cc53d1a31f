/*
 * Checks that a ConfigManager keeps the last config that parsed, and that a new manager with the
 * same name reads it back. PARSER turns JSON into its version number, and content builds a string
 * provider that returns fixed text for any URL. The test fetches a good config, then a truncated
 * one, and expects the good one both from the same manager and from a second manager made as if
 * after a restart.
 */
package com.weather.util.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.weather.util.TestTwcApplication;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.URL;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestTwcApplication.class)
public class ConfigManagerTest {
    private static final ConfigParser<Integer> PARSER = json -> {
        try {
            return new JSONObject(json).getInt("version");
        } catch (JSONException e) {
            // Wrapping the JSON error in ConfigException is how a bad fetch is signalled, so
            // truncated text such as {"version": fails here and the stored version 2 stays.
            throw new ConfigException("bad config", e);
        }
    };

    private static ConfigManager.ConfigStringProvider content(final String json) {
        return new ConfigManager.ConfigStringProvider("application/json") {
            @Override
            public String invoke(URL url) {
                return json;
            }
        };
    }

    @Test
    public void keepsTheLastConfigThatParsedAcrossRestarts() throws ConfigException {
        final ConfigManager<Integer, ConfigParser<Integer>> manager = new ConfigManager<>("test", PARSER);
        // Nothing is stored yet under this name, so getConfig is expected to throw
        // ConfigException.
        assertFalse(manager.preferenceConfigurationExists());
        try {
            manager.getConfig();
            fail("no config yet");
        } catch (ConfigException expected) {
            // nothing stored
        }

        manager.setStringProvider(content("{\"version\":2}"));
        manager.updateConfig();
        manager.setStringProvider(content("{\"version\":"));
        manager.updateConfig();
        assertEquals(2, (int) manager.getConfig());

        final ConfigManager<Integer, ConfigParser<Integer>> restarted = new ConfigManager<>("test", PARSER);
        assertTrue(restarted.preferenceConfigurationExists());
        assertEquals(2, (int) restarted.getConfig());
    }
}
