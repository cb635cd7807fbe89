package com.welbenex.rottweilervault;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;
import android.util.Base64;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/**
 * Native side of the vault: keeps the SQLite database in app-private storage and transfers it
 * whole or in chunks, stores the cloud session encrypted with an Android Keystore key, and
 * saves backups to a user-chosen document, verifying them by reading them back.
 */
@CapacitorPlugin(name = "VaultNative")
public class VaultNative extends Plugin {
    private static final String DATABASE_FILENAME = "vault.sqlite";
    private static final String LEGACY_DATABASE_FILENAME = "collection.sqlite";
    private static final String PREFERENCES_NAME = "vault-private";
    private static final String KEYSTORE_ALIAS = "vault-account-session";
    private static final int DATABASE_CHUNK_BYTES = 256 * 1024;
    private static final int SECRET_VALUE_MAX_LENGTH = 64 * 1024;
    private static final int GCM_TAG_BITS = 128;
    // Largest database this plugin reads or writes.
    private static final long DATABASE_MAX_BYTES = 512L * 1024 * 1024;
    // Every SQLite 3 file opens with this 16-byte magic (trailing NUL included).
    private static final byte[] SQLITE_HEADER =
            "SQLite format 3\u0000".getBytes(StandardCharsets.US_ASCII);

    private FileInputStream databaseInput;
    private FileOutputStream databaseOutput;
    private boolean databaseLoaded;
    private String transferToken;
    private long transferOffset;
    private long transferSize;

    private AtomicFile databaseFile() {
        return new AtomicFile(new File(getContext().getFilesDir(), DATABASE_FILENAME));
    }

    private static boolean looksLikeSqlite(byte[] bytes) {
        return bytes.length >= SQLITE_HEADER.length
                && Arrays.equals(Arrays.copyOf(bytes, SQLITE_HEADER.length), SQLITE_HEADER);
    }

    private void beginDatabaseRead(PluginCall call) {
        if (transferToken != null) {
            call.reject("Another database transfer is still active.");
            return;
        }
        AtomicFile file = databaseFile();
        JSObject result = new JSObject();
        result.put("chunked", true);
        try {
            databaseInput = file.openRead();
            transferSize = databaseInput.getChannel().size();
            if (transferSize < SQLITE_HEADER.length
                    || transferSize > DATABASE_MAX_BYTES) {
                throw new IOException("Invalid vault database size.");
            }
            byte[] magic = new byte[SQLITE_HEADER.length];
            new DataInputStream(databaseInput).readFully(magic);
            if (!looksLikeSqlite(magic)) throw new IOException("Not a SQLite database.");
            databaseInput.getChannel().position(0);
            transferOffset = 0;
            transferToken = UUID.randomUUID().toString();
            result.put("size", transferSize);
            result.put("token", transferToken);
            call.resolve(result);
        } catch (FileNotFoundException notFound) {
            // A missing file means nothing has been saved yet; an existing but unreadable
            // one is reported as an error.
            if (file.getBaseFile().exists()) {
                call.reject("Could not read your vault. Nothing has been changed.", notFound);
                return;
            }
            databaseLoaded = true;
            result.put("size", JSONObject.NULL);
            call.resolve(result);
        } catch (Exception e) {
            endDatabaseTransfer();
            call.reject("Could not read your vault. Nothing has been changed.", e);
        }
    }

    private void endDatabaseTransfer() {
        if (databaseInput != null) {
            try {
                databaseInput.close();
            } catch (IOException ignored) {
                // A read descriptor has no pending output.
            }
        }
        if (databaseOutput != null) databaseFile().failWrite(databaseOutput);
        databaseInput = null;
        databaseOutput = null;
        transferToken = null;
        transferOffset = 0;
        transferSize = 0;
    }

    private SharedPreferences preferences() {
        return getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private SecretKey secretKey() throws IOException, InvalidAlgorithmParameterException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (!store.containsAlias(KEYSTORE_ALIAS)) {
            KeyGenerator generator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            KeyGenParameterSpec specification = new KeyGenParameterSpec.Builder(KEYSTORE_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(true)
                    .build();
            generator.init(specification);
            generator.generateKey();
        }
        return (SecretKey) store.getKey(KEYSTORE_ALIAS, null);
    }

    @PluginMethod
    public void appDataDirectory(PluginCall call) {
        JSObject result = new JSObject();
        result.put("directory", getContext().getFilesDir().getAbsolutePath());
        call.resolve(result);
    }

    @Override
    protected synchronized void handleOnDestroy() {
        endDatabaseTransfer();
        super.handleOnDestroy();
    }

    @PluginMethod
    public synchronized void loadDatabase(PluginCall call) {
        if (transferToken != null) {
            call.reject("Another database transfer is still active.");
            return;
        }
        if (Boolean.TRUE.equals(call.getBoolean("chunked", false))) {
            beginDatabaseRead(call);
            return;
        }
        AtomicFile file = databaseFile();
        File base = file.getBaseFile();
        JSObject result = new JSObject();
        if (!base.exists()) {
            result.put("data", JSONObject.NULL);
            call.resolve(result);
            return;
        }
        if (base.length() > DATABASE_MAX_BYTES) {
            call.reject("The vault database is larger than this app will open. Nothing has been changed.");
            return;
        }
        try {
            byte[] bytes = file.readFully();
            if (!looksLikeSqlite(bytes)) {
                call.reject("The file this app keeps its vault in is not a SQLite database. Nothing has been written to it and nothing has been deleted.");
                return;
            }
            result.put("data", Base64.encodeToString(bytes, Base64.NO_WRAP));
            call.resolve(result);
        } catch (Exception e) {
            call.reject("Could not read your vault. It has not been replaced.", e);
        }
    }

    @PluginMethod
    public synchronized void saveDatabase(PluginCall call) {
        if (transferToken != null) {
            call.reject("Another database transfer is still active.");
            return;
        }
        byte[] bytes;
        String encoded = call.getString("data", "");
        try {
            bytes = Base64.decode(encoded, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            call.reject("The vault image could not be read.", e);
            return;
        }
        // An empty image is never written over the database on disk.
        if (bytes.length == 0) {
            call.reject("Refusing to write an empty database over the vault on disk.");
            return;
        }
        if (bytes.length > DATABASE_MAX_BYTES) {
            call.reject("That database is larger than this app will write.");
            return;
        }
        if (!looksLikeSqlite(bytes)) {
            call.reject("Refusing to write something that is not a SQLite database.");
            return;
        }
        // AtomicFile keeps the previous file until finishWrite replaces it.
        AtomicFile file = databaseFile();
        FileOutputStream stream = null;
        try {
            stream = file.startWrite();
            stream.write(bytes);
            file.finishWrite(stream);
        } catch (Exception e) {
            if (stream != null) file.failWrite(stream);
            call.reject("Your vault could not be saved. The previous database is untouched and still readable.", e);
            return;
        }
        JSObject result = new JSObject();
        result.put("written", bytes.length);
        call.resolve(result);
    }

    /** Runs one step of a chunked database read or write, identified by its token. */
    @PluginMethod
    public synchronized void databaseTransfer(PluginCall call) {
        String operation = call.getString("operation", "");
        String token = call.getString("token", "");
        JSObject result = new JSObject();
        boolean beginsTransfer = "beginWrite".equals(operation);
        try {
            if (beginsTransfer) {
                if (!databaseLoaded || transferToken != null) {
                    throw new IOException("Vault not loaded or transfer busy.");
                }
                long size = call.getInt("size", 0);
                if (size < SQLITE_HEADER.length || size > DATABASE_MAX_BYTES) {
                    throw new IOException("Invalid database size.");
                }
                databaseOutput = databaseFile().startWrite();
                transferSize = size;
                transferOffset = 0;
                transferToken = UUID.randomUUID().toString();
                result.put("token", transferToken);
            } else if (transferToken == null || !transferToken.equals(token)) {
                throw new IOException("Invalid database transfer token.");
            } else if ("read".equals(operation)) {
                if (databaseInput == null
                        || call.getInt("offset", -1) != transferOffset) {
                    throw new IOException("Out of order read.");
                }
                int length = (int) Math.min(DATABASE_CHUNK_BYTES, transferSize - transferOffset);
                byte[] bytes = new byte[length];
                new DataInputStream(databaseInput).readFully(bytes);
                transferOffset += length;
                result.put("data", Base64.encodeToString(bytes, Base64.NO_WRAP));
            } else if ("close".equals(operation)) {
                if (databaseInput == null) throw new IOException("Not a read transfer.");
                databaseLoaded = transferOffset == transferSize;
                endDatabaseTransfer();
            } else if ("write".equals(operation)) {
                if (databaseOutput == null
                        || call.getInt("offset", -1) != transferOffset) {
                    throw new IOException("Out of order write.");
                }
                String encoded = call.getString("data", "");
                // Base64 of one full chunk is at most 349,528 characters; reject longer input
                // before decoding it.
                if (encoded.length() > 349528) throw new IOException("Oversized database chunk.");
                byte[] chunk = Base64.decode(encoded, Base64.NO_WRAP);
                if (chunk.length != Math.min(DATABASE_CHUNK_BYTES, transferSize - transferOffset)
                        || chunk.length == 0) {
                    throw new IOException("Incomplete database chunk.");
                }
                if (transferOffset == 0 && !looksLikeSqlite(chunk)) {
                    throw new IOException("Not a SQLite database.");
                }
                databaseOutput.write(chunk);
                transferOffset += chunk.length;
            } else if ("commit".equals(operation)) {
                if (databaseOutput == null || transferOffset != transferSize) {
                    throw new IOException("Incomplete database transfer.");
                }
                databaseOutput.getFD().sync();
                databaseFile().finishWrite(databaseOutput);
                databaseOutput = null;
                endDatabaseTransfer();
            } else if ("abort".equals(operation)) {
                endDatabaseTransfer();
            } else {
                throw new IOException("Unknown database transfer operation.");
            }
            call.resolve(result);
        } catch (Exception e) {
            if (transferToken != null && transferToken.equals(token)) endDatabaseTransfer();
            call.reject("Database transfer failed. The previous vault has not been replaced.", e);
        }
    }

    /** Maps a secret name to its preference key; only the cloud session is stored. */
    private static String preferenceKeyFor(String name) {
        if ("cloud-session".equals(name)) return name;
        return null;
    }

    @PluginMethod
    public void saveSecret(PluginCall call) {
        String key = preferenceKeyFor(call.getString("name", ""));
        if (key == null) {
            call.reject("That is not a secret this app stores.");
            return;
        }
        String value = call.getString("value", "");
        if (value == null || value.isEmpty()) {
            call.reject("Refusing to store an empty secret. Use clearSecret to remove one.");
            return;
        }
        if (value.length() > SECRET_VALUE_MAX_LENGTH) {
            call.reject("That secret is too large to be a session.");
            return;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey(), new SecureRandom());
            String stored = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":"
                    + Base64.encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
            if (!preferences().edit().putString(key, stored).commit()) {
                throw new IllegalStateException("The preferences store refused the write.");
            }
            JSObject result = new JSObject();
            result.put("saved", true);
            call.resolve(result);
        } catch (Exception e) {
            call.reject("Sign-in could not be saved.", e);
        }
    }

    @PluginMethod
    public void loadSecret(PluginCall call) {
        String key = preferenceKeyFor(call.getString("name", ""));
        if (key == null) {
            call.reject("That is not a secret this app stores.");
            return;
        }
        JSObject result = new JSObject();
        String stored = preferences().getString(key, "");
        if (stored == null || stored.isEmpty()) {
            result.put("data", JSONObject.NULL);
            call.resolve(result);
            return;
        }
        try {
            int separator = stored.indexOf(':');
            if (separator <= 0) throw new IllegalStateException("Stored value is not in the expected form.");
            byte[] iv = Base64.decode(stored.substring(0, separator), Base64.NO_WRAP);
            byte[] encrypted = Base64.decode(stored.substring(separator + 1), Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey(), new GCMParameterSpec(GCM_TAG_BITS, iv));
            result.put("data", new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8));
            call.resolve(result);
        } catch (Exception e) {
            // A session that cannot be decrypted means the user has to sign in again.
            call.reject("Please sign in again.", e);
        }
    }

    @PluginMethod
    public void clearSecret(PluginCall call) {
        String key = preferenceKeyFor(call.getString("name", ""));
        if (key == null) {
            call.reject("That is not a secret this app stores.");
            return;
        }
        if (!preferences().edit().remove(key).commit()) {
            call.reject("The saved sign-in could not be removed.");
            return;
        }
        JSObject result = new JSObject();
        result.put("cleared", true);
        call.resolve(result);
    }

    @ActivityCallback
    private void backupDestination(PluginCall call, ActivityResult result) {
        if (call == null) return;
        JSObject outcome = new JSObject();
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null
                || result.getData().getData() == null) {
            outcome.put("saved", false);
            call.resolve(outcome);
            return;
        }
        Uri output = result.getData().getData();
        byte[] expected = call.getString("contents", "").getBytes(StandardCharsets.UTF_8);
        try {
            try (OutputStream stream = getContext().getContentResolver()
                    .openOutputStream(output, "wt")) {
                if (stream == null) throw new IOException("No writable document.");
                stream.write(expected);
                stream.flush();
            }
            // Read the document back to confirm every byte was persisted.
            try (InputStream input = getContext().getContentResolver().openInputStream(output)) {
                if (input == null) throw new IOException("Cannot verify document.");
                byte[] chunk = new byte[8192];
                int offset = 0;
                for (int read; (read = input.read(chunk)) != -1;) {
                    for (int i = 0; i < read; i++) {
                        if (offset >= expected.length || chunk[i] != expected[offset++]) {
                            throw new IOException("Backup verification failed.");
                        }
                    }
                }
                if (offset != expected.length) throw new IOException("Backup is incomplete.");
            }
        } catch (Exception e) {
            call.reject("The backup could not be saved and verified. Choose another destination.", e);
            return;
        }
        outcome.put("saved", true);
        call.resolve(outcome);
    }

    @PluginMethod
    public void saveBackup(PluginCall call) {
        String name = call.getString("name", "");
        String contents = call.getString("contents", "");
        try {
            if (!name.matches("rv-[a-zA-Z0-9-]+\\.json")
                    || contents.getBytes(StandardCharsets.UTF_8).length > 64 * 1024 * 1024
                    || !"rottweiler-vault-backup".equals(new JSONObject(contents).optString("format"))) {
                call.reject("Invalid or oversized backup.");
                return;
            }
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("application/json");
            intent.putExtra(Intent.EXTRA_TITLE, name);
            startActivityForResult(call, intent, "backupDestination");
        } catch (Exception e) {
            call.reject("The backup picker could not open.", e);
        }
    }

}
