/*
 * Checks the grant vault behind EngineActivity.cbtStorage, which takes small JSON commands. A
 * grant is stored to cbt-grant.enc in the no-backup directory and loaded back. Malformed values
 * are refused and the stored grant stays. A damaged file or an empty store leaves nothing to load,
 * and a destroyed activity refuses stores. Host.device runs first so the AndroidKeyStore provider
 * is installed.
 */
package su.gardevia.engine.proto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CbtVaultTest {
    /**
     * 64 lowercase hex characters; the uppercase and 63-character variants below are the forms
     * that must be refused.
     */
    private static final String GRANT = "0123456789abcdef".repeat(4);

    private static String store(String value) {
        return EngineActivity.cbtStorage("{\"op\":\"store\",\"value\":\"" + value + "\"}");
    }

    private static String load() {
        return EngineActivity.cbtStorage("{\"op\":\"load\"}");
    }

    @Test public void grantIsKeptEncryptedUnderTheDeviceKey() throws Exception {
        Host.device();
        ActivityController<EngineActivity> controller = Robolectric.buildActivity(EngineActivity.class).setup();
        File directory = controller.get().getNoBackupFilesDir();
        File file = new File(directory, "cbt-grant.enc");
        assertEquals(directory.getAbsolutePath(), EngineActivity.cbtStorage("{\"op\":\"directory\"}"));
        assertEquals("ok", store(GRANT));
        assertEquals(92, file.length());
        assertEquals(GRANT, load());
        assertEquals("", store(GRANT.toUpperCase()));
        assertEquals("", store(GRANT.substring(1)));
        assertEquals(GRANT, load());

        // Flipping the low bit of the byte at offset 40 must make load answer "" rather than a
        // changed grant.
        try (RandomAccessFile damage = new RandomAccessFile(file, "rw")) {
            damage.seek(40);
            int value = damage.read();
            damage.seek(40);
            damage.write(value ^ 1);
        }
        assertEquals("", load());
        assertEquals("ok", store(GRANT));
        assertEquals("ok", store(""));
        assertFalse(file.exists());
        assertEquals("", load());

        controller.pause().stop().destroy();
        assertEquals("", store(GRANT));
    }
}
