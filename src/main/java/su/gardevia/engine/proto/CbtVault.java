/*
 * Stores one 64-character lowercase hex value on disk, encrypted with AES-256-GCM under a key kept
 * in the Android Keystore. Each call passes a JSON request whose "op" picks the action.
 * "directory" returns the no-backup files path, and "load" reads and decrypts the saved file. Any
 * other op stores the "value" field, or deletes the file when that value is empty. Every failure
 * collapses to an empty-string return.
 */
package su.gardevia.engine.proto;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class CbtVault {
    private static final String ALIAS = "ussr_engine_cbt_v1", FILE = "cbt-grant.enc";
    /**
     * Bound into every encryption as associated data, so decryption must supply the same bytes or
     * the GCM tag check fails.
     */
    private static final byte[] AAD = "su.gardevia.engine.proto/cbt/v1".getBytes(StandardCharsets.US_ASCII);
    /**
     * Returns the existing key under ALIAS, or null when it is absent and create is false.
     * Otherwise it generates a 256-bit GCM key with no padding and required randomized encryption,
     * so the cipher chooses each IV itself.
     */
    private static SecretKey key(boolean create) throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore"); store.load(null);
        SecretKey key = (SecretKey)store.getKey(ALIAS, null);
        if (key != null || !create) return key;
        KeyGenerator gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        gen.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setKeySize(256).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true).build());
        return gen.generateKey();
    }
    /**
     * Synchronized on the class so a load cannot read the file while a store or delete is
     * replacing it.
     */
    static synchronized String access(Context context, String request) {
    final AtomicFile file = new AtomicFile(new File(context.getNoBackupFilesDir(), FILE));
        try {
            JSONObject call = new JSONObject(request);
            if ("directory".equals(call.getString("op")))
                return context.getNoBackupFilesDir().getAbsolutePath();
            if ("load".equals(call.getString("op"))) {
                byte[] blob = file.readFully();
                // A valid file is exactly 92 bytes: a 12-byte IV, 64 ciphertext bytes for the 64
                // ASCII hex characters, and a 16-byte (128-bit) tag.
                if (blob.length != 92) throw new IOException("size");
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // Loading never creates a key. The IV is read from the first 12 bytes of the file.
                cipher.init(Cipher.DECRYPT_MODE, key(false), new GCMParameterSpec(128, blob, 0, 12));
                cipher.updateAAD(AAD);
                String value = new String(cipher.doFinal(blob, 12, blob.length - 12), StandardCharsets.US_ASCII);
                // The decrypted text must have the same hex shape that a store requires.
                if (!value.matches("[0-9a-f]{64}")) throw new IOException("grant");
                Arrays.fill(blob, (byte)0);
                return value;
            }
            String value = call.getString("value");
            // Answers "ok" only if the base file is actually gone after the delete.
            if (value.isEmpty()) { file.delete(); return file.getBaseFile().exists() ? "" : "ok"; }
            if (!value.matches("[0-9a-f]{64}")) return "";
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed in, so the cipher generates one, which is read back with getIV.
            cipher.init(Cipher.ENCRYPT_MODE, key(true)); cipher.updateAAD(AAD);
            byte[] iv = cipher.getIV(), cipherText = cipher.doFinal(value.getBytes(StandardCharsets.US_ASCII));
            // The load path slices exactly 12 IV bytes, so any other length is refused here.
            if (iv.length != 12) throw new IOException("iv");
            FileOutputStream output = null;
            try {
                // finishWrite commits the new file in one step. failWrite discards the partial
                // write and leaves the previous file in place.
                output = file.startWrite();
                output.write(iv); output.write(cipherText); file.finishWrite(output); return "ok";
            } catch (Exception error) {
                if (output != null) file.failWrite(output);
                throw error;
            }
        } catch (Exception error) { return ""; }
    }
}
