/*
 * Application class that holds a serial number in memory and offers AES helpers for files.
 * generateKey derives a 16-byte key from the serial number, or from the first file name in the
 * app's external files directory when the serial is empty. encodeStream encrypts one file into
 * another path with that key. decodeStream decrypts a file in place. decodeFile and encodeFile
 * return their input path as given.
 */
package gr.garlelia.sfa;

import android.support.multidex.MultiDexApplication;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

public class Globals extends MultiDexApplication {

    static final String TAG = "SymmetricAlgorithmAES";

    /**
     * Starts empty, so generateKey uses the file-name fallback until setData is called.
     */
    private String serialNumber = "";

    public String getData() {
        return serialNumber;
    }

    public void setData(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    /**
     * The key text is UTF-8 encoded and hashed with SHA-1, and its 20-byte digest is cut to its
     * first 16 bytes. Returns null only if SHA-1 or UTF-8 is unavailable.
     */
    public SecretKeySpec generateKey(String serialNumber) throws Exception {
        String key = "";

        if (serialNumber.isEmpty()) {
            // fall back to the name of the first file in the app's external files dir
            File dir = getExternalFilesDir(null);
            String [] data = dir.list();
            // Sorting makes the choice stable across listings: names "b.db" and "a.txt" always
            // give "a.txt". An empty directory throws ArrayIndexOutOfBoundsException at data[0].
            Arrays.sort(data);
            key = data[0];
        } else {
            key = serialNumber;
        }

        try {
			byte[] bytesOfMessage = key.getBytes("UTF-8");
			System.out.println(bytesOfMessage.length);
			MessageDigest md = MessageDigest.getInstance("SHA-1");

			byte[] mdbytes = md.digest(bytesOfMessage);
			byte[] bkey = Arrays.copyOf(mdbytes, 16);

			System.out.println(bkey.length);

			return new SecretKeySpec(bkey, "AES");

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

	    return null;
    }

    /**
     * The whole plaintext is collected in memory before fileSrc is reopened for writing, because
     * opening the output first would truncate the file still being read. Errors are logged and
     * rethrown.
     */
    public void decodeStream(SecretKeySpec key, String fileSrc) throws Exception {
        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, key);

            //read decryptedStream, then write it back over the source file
            CipherInputStream cipherIn = new CipherInputStream(new FileInputStream(fileSrc), cipher);
            ByteArrayOutputStream plain = new ByteArrayOutputStream();

            byte[] buf = new byte[8];
            int read;
            while ((read = cipherIn.read(buf)) != -1) {
                plain.write(buf, 0, read);
            }
            cipherIn.close();

            FileOutputStream outFile = new FileOutputStream(fileSrc);
            plain.writeTo(outFile);
            outFile.close();
        } catch (Exception e) {
            Log.e(TAG, "AES decryption error");
            throw e;
        }
    }

    /**
     * Plaintext is streamed through the cipher into fileDest. Closing cipherOut runs the cipher's
     * final step and writes the last block, so fileDest is complete only after that close.
     */
    public void encodeStream(SecretKeySpec key, String fileSrc, String fileDest ) throws Exception {
        try {
            Cipher cipher = Cipher.getInstance("AES"); //Transformation of the algorithm
            cipher.init(Cipher.ENCRYPT_MODE, key);

            FileInputStream in = new FileInputStream(fileSrc);
            FileOutputStream outFile = new FileOutputStream(fileDest);

            //write encyptedStream to file
            CipherOutputStream cipherOut = new CipherOutputStream(outFile, cipher);

            byte[] buf = new byte[8];
            int read;
            while ((read = in.read(buf)) != -1) {
                cipherOut.write(buf, 0, read);
            }
            cipherOut.close();
            in.close();
        } catch (Exception e) {
            Log.e(TAG, "AES encryption error");
            throw e;
        }
    }

    /**
     * Returns the path unchanged; the key is not applied.
     */
    public String decodeFile(SecretKeySpec key, String inputFile) throws Exception {
        return inputFile;
    }

    public String encodeFile(SecretKeySpec key, String inputFile) throws Exception {
        return inputFile;
    }
}
