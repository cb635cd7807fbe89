/*
 * Exercises the VaultUpdater plugin through Page against a local UpdateServer, whose origin each
 * test gets when it starts. The tests follow the update flow. fetchDescriptor follows redirects to
 * the signed description, and prepare checks signature, version and package checksum, then stages
 * the APK in the cache under a token. install first sends the user to the unknown-sources settings
 * and then opens the installer on a content URI. Other tests check that cancel discards the staged
 * package and that forged, stale, mismatched or weakly signed releases are refused without leaving
 * files behind.
 */
package com.welbenex.rottweilervault;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;

import com.welbenex.rottweilervault.host.Page;
import com.welbenex.rottweilervault.host.UpdateServer;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.security.KeyPairGenerator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VaultUpdaterTest {
    private Page page;
    private String origin;

    @Before
    public void start() throws Exception {
        // The server's base address; tests build URLs from it and change it to test the origin
        // checks.
        origin = UpdateServer.start();
        page = new Page();
    }

    private JSONObject ok(String method, JSONObject options) throws Exception {
        return page.resolved("VaultUpdater", method, options);
    }

    private String error(String method, JSONObject options) throws Exception {
        return page.rejected("VaultUpdater", method, options);
    }

    private String prepare() throws Exception {
        // UpdateServer.sign wraps the descriptor in a signed envelope. prepare resolves with the
        // accepted version and a token that names the staged file.
        JSONObject prepared = ok("prepare", new JSONObject().put("descriptor", UpdateServer.sign(UpdateServer.descriptor())));
        assertEquals(UpdateServer.VERSION, prepared.getString("version"));
        return prepared.getString("token");
    }

    private File staged(String token) {
        // A staged package sits at cache/vault-updates/<token>.apk, the same path that the
        // installer's content URI names.
        return new File(page.activity.getCacheDir(), "vault-updates/" + token + ".apk");
    }

    @Test
    public void fetchDescriptorFollowsRedirectsToTheSignedDescription() throws Exception {
        // Three hop segments are followed, while the four-hop URL in the refusal test is not.
        JSONObject fetched = ok("fetchDescriptor", new JSONObject().put("url", origin + "/hop/hop/hop/update.json"));
        assertEquals(UpdateServer.sign(UpdateServer.descriptor()), fetched.getString("body"));
    }

    @Test
    public void prepareDownloadsAndVerifiesTheUpdate() throws Exception {
        String token = prepare();
        byte[] apk = Files.readAllBytes(UpdateServer.APK.toPath());
        assertArrayEquals(apk, Files.readAllBytes(staged(token).toPath()));
        JSONObject status = ok("status", new JSONObject());
        // Once the download completes, received and total both equal the APK length and busy is
        // false.
        assertEquals(apk.length, status.getLong("received"));
        assertEquals(apk.length, status.getLong("total"));
        assertFalse(status.getBoolean("busy"));
    }

    @Test
    public void installAsksForUnknownSourcesThenOpensTheInstaller() throws Exception {
        String token = prepare();
        JSONObject options = new JSONObject().put("token", token);
        // A description fetch that times out in between leaves the prepared update installable.
        assertTrue(error("fetchDescriptor", new JSONObject().put("url", origin + "/stall").put("timeoutMs", 250))
                .startsWith("Update description refused: "));
        // The first install finds unknown sources not allowed and opens the settings screen. Page
        // answers that screen by granting the permission, so the second install opens the
        // installer.
        assertEquals("permission-required", ok("install", options).getString("status"));
        Intent settings = page.screens.get(0);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.welbenex.rottweilervault", settings.getDataString());

        assertEquals("installer-opened", ok("install", options).getString("status"));
        Intent installer = page.screens.get(1);
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.getAction());
        Uri uri = installer.getData();
        // The URI comes from the app's updates provider and mirrors the staged path.
        assertEquals("content://com.welbenex.rottweilervault.updates/vault-updates/" + token + ".apk", uri.toString());
        // The installer is granted read access and reads the same bytes as the server's APK.
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream input = page.activity.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(UpdateServer.APK.toPath()), input.readAllBytes());
        }
        // Once an installer is open, prepare is refused even for an empty descriptor, with the
        // refusal naming the open installer.
        assertTrue(error("prepare", new JSONObject().put("descriptor", "{}")).startsWith("An installer has already been opened."));
    }

    @Test
    public void cancelDiscardsThePreparedUpdate() throws Exception {
        String token = prepare();
        ok("cancel", new JSONObject());
        // cancel deletes the staged file and drops the token.
        assertFalse(staged(token).exists());
        assertEquals("No verified update is ready to install.", error("install", new JSONObject().put("token", token)));
    }

    @Test
    public void fetchDescriptorRefusesUntrustedAddressesAndEndlessRedirects() throws Exception {
        String refused = "Update description refused: ";
        assertEquals(refused + "Untrusted package origin", error("fetchDescriptor", new JSONObject().put("url", "https://updates.invalid/update.json")));
        // Switching https to http keeps the host and path, but the address is refused as untrusted
        // instead of the origin.
        assertEquals(refused + "Untrusted package address", error("fetchDescriptor", new JSONObject().put("url", origin.replace("https", "http") + "/update.json")));
        // Four hops go past the redirect limit that three stayed within.
        assertEquals(refused + "Too many or invalid update redirects",
                error("fetchDescriptor", new JSONObject().put("url", origin + "/hop/hop/hop/hop/update.json")));
    }

    @Test
    public void prepareRefusesForgedStaleOrMismatchedReleases() throws Exception {
        JSONObject envelope = new JSONObject(UpdateServer.sign(UpdateServer.descriptor()));
        JSONObject forged = UpdateServer.descriptor().put("url", origin + "/hop/update.apk");
        // Replaces the payload with a descriptor that points elsewhere but keeps the old
        // signature, so verification must fail.
        envelope.put("payload", Base64.encodeToString(forged.toString().getBytes("UTF-8"), Base64.NO_WRAP));
        assertEquals("Update refused: Release signature mismatch", error("prepare", new JSONObject().put("descriptor", envelope.toString())));

        // Version 1.0.0, build 1, is not newer than the installed app.
        JSONObject stale = UpdateServer.descriptor().put("version", "1.0.0").put("build", 1);
        assertEquals("Update refused: Release is not newer", error("prepare", new JSONObject().put("descriptor", UpdateServer.sign(stale))));

        // Sixty-four zeros are signed validly but do not match the downloaded package.
        JSONObject mismatched = UpdateServer.descriptor().put("sha256", "0".repeat(64));
        assertEquals("Update refused: Package size or checksum mismatch",
                error("prepare", new JSONObject().put("descriptor", UpdateServer.sign(mismatched))));
        // No refused release leaves a file in the staging folder.
        assertEquals(0, new File(page.activity.getCacheDir(), "vault-updates").list().length);
        assertEquals("No verified update is ready to install.", error("install", new JSONObject().put("token", "another")));
    }

    @Test
    public void verifyDescriptorRefusesKeysUnder3072Bits() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        String weak = Base64.encodeToString(generator.generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);
        // A trust set that allows the test origin but maps the key id vault-release-1 to a
        // 2048-bit RSA key.
        JSONObject trust = new JSONObject().put("allowedOrigins", new JSONArray().put(origin))
                .put("keys", new JSONObject().put("vault-release-1", weak));
        Object updater = page.activity.getBridge().getPlugin("VaultUpdater").getInstance();
        // verifyDescriptor is private, so it is reached by reflection on the live plugin instance,
        // and its exception arrives wrapped in InvocationTargetException.
        Method verify = VaultUpdater.class.getDeclaredMethod("verifyDescriptor", String.class, JSONObject.class);
        verify.setAccessible(true);
        try {
            verify.invoke(updater, UpdateServer.sign(UpdateServer.descriptor()), trust);
            throw new AssertionError("A 2048-bit key was trusted.");
        } catch (InvocationTargetException refused) {
            assertEquals("Weak signing key", refused.getCause().getMessage());
        }
    }
}
