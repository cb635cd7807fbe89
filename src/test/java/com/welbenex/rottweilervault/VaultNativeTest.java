/*
 * Exercises the VaultNative plugin end to end through Page, which posts each call the way the
 * page's bridge does and returns either the resolved data or the rejection message. The tests
 * cover whole and chunked database transfers to vault.sqlite in the files folder, the single
 * session secret in the vault-private preferences, and a backup written to a picked document.
 * Chunked transfers follow a token protocol: a chunked load hands out a token, reads and writes go
 * by offset, and close, commit or abort ends the transfer. Several tests check that out-of-turn
 * steps end the transfer without replacing the vault.
 */
package com.welbenex.rottweilervault;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import com.welbenex.rottweilervault.host.Page;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VaultNativeTest {
    /**
     * Chunk size for the tests' writes, 262,144 bytes. The 300,000-byte blob in database() makes
     * every image longer than one chunk, so offset CHUNK is always a real second chunk.
     */
    private static final int CHUNK = 256 * 1024;
    private Page page;
    private File vaultFile;

    @Before
    public void start() throws Exception {
        page = new Page();
        // The file the plugin is expected to read and write; the tests compare it byte for byte
        // with what they sent.
        vaultFile = new File(page.activity.getFilesDir(), "vault.sqlite");
    }

    /** A real SQLite database of more than one chunk. */
    private byte[] database(int seed) throws Exception {
        // Only the unused name is kept, so openOrCreateDatabase creates the file itself.
        File file = File.createTempFile("vault", ".sqlite");
        file.delete();
        byte[] blob = new byte[300_000];
        // Seeding makes each image repeatable, and different seeds give different images, so a
        // commit can be told apart from an abort.
        new Random(seed).nextBytes(blob);
        SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(file, null);
        database.execSQL("CREATE TABLE items (content BLOB)");
        database.execSQL("INSERT INTO items (content) VALUES (?)", new Object[] {blob});
        database.close();
        // The raw file bytes begin with the SQLite header; a test changes the first byte to get an
        // image that is not SQLite.
        return Files.readAllBytes(file.toPath());
    }

    /**
     * ok and error fail the test through Page when the call settles the other way, so each call
     * asserts its outcome as well as reading it.
     */
    private JSONObject ok(String method, JSONObject options) throws Exception {
        return page.resolved("VaultNative", method, options);
    }

    private String error(String method, JSONObject options) throws Exception {
        return page.rejected("VaultNative", method, options);
    }

    private static String base64(byte[] bytes) {
        // NO_WRAP keeps the Base64 on one line, which the equality checks against loadDatabase's
        // data field depend on.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * Options shared by every databaseTransfer step; callers add offset and data as the operation
     * needs.
     */
    private static JSONObject transfer(String operation, String token) throws Exception {
        return new JSONObject().put("operation", operation).put("token", token);
    }

    @Test
    public void appDataDirectoryIsTheFilesFolder() throws Exception {
        assertEquals(page.activity.getFilesDir().getAbsolutePath(),
                ok("appDataDirectory", new JSONObject()).getString("directory"));
    }

    @Test
    public void loadDatabaseGivesNullThenTheSavedVault() throws Exception {
        // Before anything is saved, data is JSON null rather than missing or a rejection.
        assertTrue(ok("loadDatabase", new JSONObject()).isNull("data"));
        byte[] vault = database(1);
        Files.write(vaultFile.toPath(), vault);
        assertEquals(base64(vault), ok("loadDatabase", new JSONObject()).getString("data"));
    }

    @Test
    public void saveDatabaseWritesTheVaultFile() throws Exception {
        byte[] vault = database(2);
        // written counts the decoded bytes, not the length of the Base64 text.
        assertEquals(vault.length, ok("saveDatabase", new JSONObject().put("data", base64(vault))).getInt("written"));
        assertArrayEquals(vault, Files.readAllBytes(vaultFile.toPath()));
    }

    @Test
    public void chunkedReadGivesTheVaultInOrder() throws Exception {
        byte[] vault = database(3);
        ok("saveDatabase", new JSONObject().put("data", base64(vault)));
        JSONObject begun = ok("loadDatabase", new JSONObject().put("chunked", true));
        assertEquals(vault.length, begun.getInt("size"));
        String token = begun.getString("token");
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        // Each read asks at the count of bytes received so far, so every reply must add bytes for
        // the loop to move on.
        while (read.size() < vault.length) {
            read.write(Base64.decode(ok("databaseTransfer", transfer("read", token).put("offset", read.size())).getString("data"), Base64.NO_WRAP));
        }
        ok("databaseTransfer", transfer("close", token));
        assertArrayEquals(vault, read.toByteArray());
        // Closed: the token is spent, and the whole database can be loaded again.
        error("databaseTransfer", transfer("read", token).put("offset", 0));
        assertEquals(base64(vault), ok("loadDatabase", new JSONObject()).getString("data"));
    }

    /** Loads nothing in chunks, as the page does before its first write, and begins a write. */
    private String beginWrite(int size) throws Exception {
        // A chunked load of a missing vault answers with a null size. The out-of-turn test shows
        // that a beginWrite without a load first is refused.
        assertTrue(ok("loadDatabase", new JSONObject().put("chunked", true)).isNull("size"));
        return begin(size);
    }

    private String begin(int size) throws Exception {
        // Used directly once a chunked load has already happened in the same test, for example
        // after a commit or a failed transfer.
        return ok("databaseTransfer", new JSONObject().put("operation", "beginWrite").put("size", size)).getString("token");
    }

    private JSONObject write(String token, byte[] vault, int offset) throws Exception {
        // Takes one chunk from offset, shorter at the end: were the image 400,000 bytes, offset
        // 262,144 would give 137,856 bytes.
        byte[] chunk = Arrays.copyOfRange(vault, offset, Math.min(vault.length, offset + CHUNK));
        // Returns the bridge's raw reply instead of asserting, so a test can check success either
        // way; false means the write was rejected.
        return page.call("VaultNative", "databaseTransfer", transfer("write", token).put("offset", offset).put("data", base64(chunk)));
    }

    @Test
    public void chunkedWriteCommitsTheVaultAndAbortKeepsIt() throws Exception {
        byte[] vault = database(4);
        String token = beginWrite(vault.length);
        // Offsets 0, CHUNK, 2*CHUNK and so on are sent strictly in order until the whole image is
        // covered.
        for (int offset = 0; offset < vault.length; offset += CHUNK) {
            assertTrue(write(token, vault, offset).getBoolean("success"));
        }
        // Only commit replaces vault.sqlite, and the bytes on disk are checked right after it.
        ok("databaseTransfer", transfer("commit", token));
        assertArrayEquals(vault, Files.readAllBytes(vaultFile.toPath()));

        byte[] other = database(5);
        // A second transfer on the same page needs no new chunked load.
        token = begin(other.length);
        assertTrue(write(token, other, 0).getBoolean("success"));
        // Aborting after a partial write must leave the image committed from seed 4 in place.
        ok("databaseTransfer", transfer("abort", token));
        assertArrayEquals(vault, Files.readAllBytes(vaultFile.toPath()));
    }

    @Test
    public void wholeTransfersRefuseBadImages() throws Exception {
        byte[] vault = database(6);
        ok("saveDatabase", new JSONObject().put("data", base64(vault)));
        // Empty images and images that are not SQLite get different messages, and neither one
        // touches the saved vault, which is checked below.
        assertEquals("Refusing to write an empty database over the vault on disk.",
                error("saveDatabase", new JSONObject().put("data", "")));
        byte[] text = "not a database at all".getBytes(StandardCharsets.US_ASCII);
        assertEquals("Refusing to write something that is not a SQLite database.",
                error("saveDatabase", new JSONObject().put("data", base64(text))));
        assertArrayEquals(vault, Files.readAllBytes(vaultFile.toPath()));

        // Corrupts the file on disk to test loading: a whole load passes on the SQLite complaint,
        // while a chunked load gives a generic message.
        Files.write(vaultFile.toPath(), text);
        assertTrue(error("loadDatabase", new JSONObject()).contains("is not a SQLite database"));
        assertEquals("Could not read your vault. Nothing has been changed.",
                error("loadDatabase", new JSONObject().put("chunked", true)));
    }

    @Test
    public void chunkedTransfersRefuseOutOfTurnSteps() throws Exception {
        byte[] vault = database(7);
        String failed = "Database transfer failed. The previous vault has not been replaced.";
        // A write begun before any load.
        assertEquals(failed, error("databaseTransfer", new JSONObject().put("operation", "beginWrite").put("size", vault.length)));

        String token = beginWrite(vault.length);
        // While a write token is open, whole saves and whole loads are refused until the transfer
        // ends.
        assertEquals("Another database transfer is still active.", error("saveDatabase", new JSONObject().put("data", base64(vault))));
        assertEquals("Another database transfer is still active.", error("loadDatabase", new JSONObject()));
        // A wrong token is refused and leaves the transfer running.
        assertEquals(failed, error("databaseTransfer", transfer("write", "another").put("offset", 0).put("data", base64(vault))));
        assertTrue(write(token, vault, 0).getBoolean("success"));
        // A commit before all chunks ends the transfer and keeps nothing.
        assertEquals(failed, error("databaseTransfer", transfer("commit", token)));
        // A failed commit leaves no file behind, and the token is spent, so the next write is
        // rejected.
        assertFalse(vaultFile.exists());
        assertFalse(write(token, vault, CHUNK).getBoolean("success"));

        // A chunk out of order ends the transfer; so does a first chunk that is not SQLite.
        token = begin(vault.length);
        // Starting at offset CHUNK skips the first chunk and is rejected. That ends the transfer,
        // so even the correct offset 0 is then rejected.
        assertFalse(write(token, vault, CHUNK).getBoolean("success"));
        assertFalse(write(token, vault, 0).getBoolean("success"));
        byte[] garbage = vault.clone();
        // Changing the first byte breaks the SQLite header, so the first chunk alone is enough to
        // refuse the image.
        garbage[0] = 'X';
        token = begin(vault.length);
        assertFalse(write(token, garbage, 0).getBoolean("success"));
        assertFalse(vaultFile.exists());
    }

    /**
     * cloud-session is the only name the tests see accepted; any other name is refused as a secret
     * this app does not store.
     */
    private static JSONObject session(String value) throws Exception {
        return new JSONObject().put("name", "cloud-session").put("value", value);
    }

    private String stored() {
        // Reads the stored string straight from the preferences, without the plugin, so tests can
        // inspect or tamper with it.
        return page.activity.getSharedPreferences("vault-private", 0).getString("cloud-session", null);
    }

    @Test
    public void secretIsSavedEncryptedLoadedAndCleared() throws Exception {
        // The accented characters check that non-ASCII text survives sealing and unsealing
        // unchanged.
        String value = "session-token-" + "\u00e9".repeat(10);
        assertTrue(ok("saveSecret", session(value)).getBoolean("saved"));
        assertFalse(stored().contains("session-token"));
        assertEquals(value, ok("loadSecret", session(null)).getString("data"));
        assertTrue(ok("clearSecret", session(null)).getBoolean("cleared"));
        assertTrue(ok("loadSecret", session(null)).isNull("data"));
    }

    @Test
    public void secretRefusesOtherNamesEmptyAndOversizedValues() throws Exception {
        String notStored = "That is not a secret this app stores.";
        JSONObject other = new JSONObject().put("name", "vault-key").put("value", "x");
        assertEquals(notStored, error("saveSecret", other));
        assertEquals(notStored, error("loadSecret", other));
        assertEquals(notStored, error("clearSecret", other));
        assertEquals("Refusing to store an empty secret. Use clearSecret to remove one.", error("saveSecret", session("")));
        // One character over 64 KiB, that is 65,537 characters.
        assertEquals("That secret is too large to be a session.", error("saveSecret", session("x".repeat(64 * 1024 + 1))));
        // None of the refused saves wrote anything.
        assertEquals(null, stored());
    }

    @Test
    public void secretThatCannotBeDecryptedAsksToSignInAgain() throws Exception {
        ok("saveSecret", session("session"));
        // The stored value has two colon-separated parts, the second in Base64. Flipping one bit
        // there must make loadSecret ask for a new sign-in rather than fail some other way.
        String[] parts = stored().split(":");
        byte[] sealed = Base64.decode(parts[1], Base64.NO_WRAP);
        sealed[0] ^= 1;
        page.activity.getSharedPreferences("vault-private", 0).edit()
                .putString("cloud-session", parts[0] + ":" + base64(sealed)).commit();
        assertEquals("Please sign in again.", error("loadSecret", session(null)));
    }

    @Test
    public void backupIsWrittenToThePickedDocumentAndVerified() throws Exception {
        String contents = new JSONObject().put("format", "rottweiler-vault-backup").put("items", 3).toString();
        // Page answers the next document picker with this file; leaving it null answers cancelled,
        // as the next test does.
        page.document = File.createTempFile("rv-backup", ".json");
        assertTrue(ok("saveBackup", new JSONObject().put("name", "rv-2026-12-18.json").put("contents", contents)).getBoolean("saved"));
        assertEquals("android.intent.action.CREATE_DOCUMENT", page.screens.get(0).getAction());
        assertEquals(contents, new String(Files.readAllBytes(page.document.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void backupPickerCancelledSavesNothing() throws Exception {
        String contents = new JSONObject().put("format", "rottweiler-vault-backup").toString();
        // With no document set, Page cancels the picker, and saveBackup resolves with saved false
        // instead of rejecting.
        assertFalse(ok("saveBackup", new JSONObject().put("name", "rv-1.json").put("contents", contents)).getBoolean("saved"));
    }

    @Test
    public void backupRefusesBadNamesAndFormats() throws Exception {
        String contents = new JSONObject().put("format", "rottweiler-vault-backup").toString();
        String invalid = "Invalid or oversized backup.";
        // A name with a path part and a format other than rottweiler-vault-backup both get the
        // same message.
        assertEquals(invalid, error("saveBackup", new JSONObject().put("name", "../rv-1.json").put("contents", contents)));
        assertEquals(invalid, error("saveBackup", new JSONObject().put("name", "rv-1.json").put("contents", "{\"format\":\"other\"}")));
        // Both refusals come before any picker opens.
        assertTrue(page.screens.isEmpty());
    }
}
