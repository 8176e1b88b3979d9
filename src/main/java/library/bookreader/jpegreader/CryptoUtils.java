/*
 * Encrypts and decrypts bytes with AES in CBC mode with PKCS5 padding, keyed by an ASCII string.
 * Each public method builds a fresh Cipher through createCipher, so calls share no state.
 * Byte-array forms finish in a single doFinal, while the stream form pushes 1024-byte chunks
 * through update before a final doFinal. The String forms convert with US-ASCII in both
 * directions, so non-ASCII characters turn into '?' before encryption.
 */
package library.bookreader.jpegreader;

import android.annotation.SuppressLint;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@SuppressLint("NewApi")
public class CryptoUtils {

	@SuppressLint("NewApi")
	private static Cipher createCipher(boolean decrypt , String key)
			throws InvalidKeyException, InvalidAlgorithmParameterException,
			NoSuchAlgorithmException, NoSuchPaddingException {
		// The key bytes also fill the 16-byte CBC parameter, so the key must be exactly 16 ASCII
		// characters or init throws.
		byte[] raw = key.getBytes(Charset.forName("US-ASCII"));
		SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(decrypt ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE,
				skeySpec, new IvParameterSpec(raw));
		return cipher;
	}

	public static byte[] decrypt(String key, byte[] encrypted)
			throws GeneralSecurityException {

		Cipher cipher = createCipher(true, key);
		return cipher.doFinal(encrypted);
	}

	public static byte[] decrypt(String key, File file)
			throws FileNotFoundException, GeneralSecurityException, IOException {
		FileInputStream fis = new FileInputStream(file);
		try {
			// The stream is closed in finally even when decryption throws.
			return decrypt(key, fis);
		} finally {
			fis.close();
		}
	}

	/**
	 * The whole plaintext is held in memory, and the caller keeps ownership of the stream, which
	 * is not closed here.
	 */
	public static byte[] decrypt(String key, InputStream inputStream)
			throws GeneralSecurityException, IOException {
		Cipher cipher = createCipher(true, key);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];

		while (true) {
			int read = inputStream.read(buffer);
			if (read == -1) {
				break;
			}
			baos.write(cipher.update(buffer, 0, read));
		}
		// This flushes the last block and strips the padding; a wrong key or a truncated input
		// usually fails here with a GeneralSecurityException.
		baos.write(cipher.doFinal());
		return baos.toByteArray();
	}

	public static String decryptString(String key, byte[] encrypted)
			throws GeneralSecurityException {
		return new String(decrypt(key, encrypted), Charset.forName("US-ASCII"));
	}

	public static byte[] encrypt(String key, byte[] data)
			throws GeneralSecurityException {
		Cipher cipher = createCipher(false, key);
		return cipher.doFinal(data);
	}

	public static byte[] encryptString(String key, String value)
			throws GeneralSecurityException {
		return encrypt(key, value.getBytes(Charset.forName("US-ASCII")));
	}

}
