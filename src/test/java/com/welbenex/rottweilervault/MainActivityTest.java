/*
 * Starts the app through Page under Robolectric and checks two things the page relies on: both
 * plugins are registered with the Capacitor bridge, and Back is offered to the page before the app
 * leaves.
 */
package com.welbenex.rottweilervault;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.welbenex.rottweilervault.host.Page;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startRegistersBothPluginsWithTheBridge() throws Exception {
        Page page = new Page();
        assertNotNull(page.activity.getBridge().getPlugin("VaultNative"));
        assertNotNull(page.activity.getBridge().getPlugin("VaultUpdater"));
        // A freshly started updater reports that it is idle; resolved fails the test if status is
        // rejected.
        assertFalse(page.resolved("VaultUpdater", "status", new JSONObject()).getBoolean("busy"));
    }

    @Test
    public void backAsksThePageFirst() throws Exception {
        Page page = new Page();
        // Page.back returns whether the task moved to the back, so an answer of true, meaning the
        // page handled Back, must keep the app open.
        assertFalse("the page cancelled rv-native-back", page.back("true"));
        assertTrue("the page let Back through", page.back("false"));
    }
}
