package gr.garlelia.sfa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlobalsTest {
    private final Globals globals = (Globals) RuntimeEnvironment.getApplication();

    @Test
    public void fileEncryptedWithSerialKeyDecryptsToOriginal() throws Exception {
        SecretKeySpec key = globals.generateKey("SN-12345");
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest("SN-12345".getBytes(StandardCharsets.UTF_8));
        assertArrayEquals(Arrays.copyOf(sha1, 16), key.getEncoded());

        File dir = globals.getFilesDir();
        File plain = new File(dir, "orders.json");
        File secret = new File(dir, "orders.enc");
        byte[] text = "{\"order\": 42, \"customer\": \"Παπαδόπουλος\"}".getBytes(StandardCharsets.UTF_8);
        Files.write(plain.toPath(), text);

        globals.encodeStream(key, plain.getPath(), secret.getPath());
        assertFalse(Arrays.equals(text, Files.readAllBytes(secret.toPath())));

        globals.decodeStream(globals.generateKey("SN-12345"), secret.getPath());
        assertArrayEquals(text, Files.readAllBytes(secret.toPath()));
    }

    @Test
    public void emptySerialTakesKeyFromFirstExternalFileName() throws Exception {
        File dir = globals.getExternalFilesDir(null);
        Files.write(new File(dir, "device-7f3a.key").toPath(), new byte[] {1});
        Files.write(new File(dir, "a-first.key").toPath(), new byte[] {1});

        assertEquals(globals.generateKey("a-first.key"), globals.generateKey(""));
    }

    @Test(expected = FileNotFoundException.class)
    public void encodingMissingFileFails() throws Exception {
        File dir = globals.getFilesDir();
        globals.encodeStream(globals.generateKey("SN-12345"), new File(dir, "missing.json").getPath(), new File(dir, "missing.enc").getPath());
    }
}
