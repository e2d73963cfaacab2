package dev.clock.expenses;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/**
 * One JSON document in the no-backup directory, AES/GCM with an AndroidKeyStore key under an alias
 * of its own. Callers hold their own lock.
 */
final class EncryptedJsonFile {
    private final AtomicFile file;
    private final String alias;
    private final int maxBytes;
    private final String invalid;

    /** maxBytes caps the stored file; invalid is the message for a file of the wrong shape. */
    EncryptedJsonFile(Context context, String name, String alias, int maxBytes, String invalid) {
        file = new AtomicFile(new File(context.getNoBackupFilesDir(), name));
        this.alias = alias;
        this.maxBytes = maxBytes;
        this.invalid = invalid;
    }

    JSONObject read() throws Exception {
        byte[] bytes;
        try {
            bytes = file.readFully();
        } catch (FileNotFoundException error) {
            // A missing file means an empty document only when no AtomicFile backup exists either.
            // Otherwise the error is rethrown, so an unreadable document is never treated as empty.
            if (file.getBaseFile().exists()
                    || new File(file.getBaseFile() + ".bak").exists()) throw error;
            return new JSONObject();
        }
        // The minimum is 1 version byte, 12 IV bytes, the 16-byte tag and at least one plaintext
        // byte: 30. "{}" makes real files 31 bytes.
        if (bytes.length < 30 || bytes.length > maxBytes || bytes[0] != 1) {
            throw new IllegalStateException(invalid);
        }
        // Layout: one version byte, a 12-byte IV, then the ciphertext.
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // A 128-bit tag, so any altered byte makes doFinal throw instead of returning data.
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128,
                Arrays.copyOfRange(bytes, 1, 13)));
        byte[] plain = cipher.doFinal(bytes, 13, bytes.length - 13);
        return new JSONObject(new String(plain, StandardCharsets.UTF_8));
    }

    void write(JSONObject value) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Without an IV the cipher generates a fresh one on each init. It is written after the
        // version byte for read().
        cipher.init(Cipher.ENCRYPT_MODE, key());
        // Encrypting before startWrite means a cipher failure leaves the old file untouched.
        byte[] encrypted = cipher.doFinal(value.toString().getBytes(StandardCharsets.UTF_8));
        FileOutputStream output = null;
        try {
            output = file.startWrite();
            output.write(1);
            output.write(cipher.getIV());
            output.write(encrypted);
            file.finishWrite(output);
        } catch (Exception error) {
            // failWrite discards the partial file and keeps the previous contents.
            if (output != null) file.failWrite(output);
            throw error;
        }
    }

    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        // Renaming an alias creates a new key and makes an existing file undecryptable.
        if (store.containsAlias(alias)) return (SecretKey) store.getKey(alias, null);
        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }
}
