package com.welbenex.rottweilervault;

import static org.junit.Assert.assertEquals;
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
        JSONObject reply = page.call("VaultUpdater", "status", new JSONObject());
        assertTrue(reply.toString(), reply.getBoolean("success"));
        assertFalse(reply.getJSONObject("data").getBoolean("busy"));
    }

    @Test
    public void backAsksThePageFirst() throws Exception {
        Page page = new Page();
        assertFalse("the page cancelled rv-native-back", page.back("true"));
        assertTrue("the page let Back through", page.back("false"));
    }
}
