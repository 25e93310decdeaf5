/*
 * Encrypts and decrypts text with AES in CBC mode with PKCS5 padding, and turns ciphertext into
 * hex or Base64 text and back. The UTF-8 bytes of the key string are zero-padded to exactly 16
 * bytes, giving AES-128, and longer keys are refused. The two-argument overloads supply a fixed
 * built-in initialization vector; the three-argument ones take the caller's vector, whose UTF-8
 * bytes must be 16 long for CBC. Every string form goes through encrypt(byte[], ...) or
 * decrypt(byte[], ...).
 */
package vms.common.util;

import com.google.common.io.BaseEncoding;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptUtils {
	// 128-bit AES encryption
	// encrypt with salt key
	public static byte[] encrypt(String plaintext, String saltKey,
			String initVector) throws Exception {

		if (saltKey == null) {
			throw new Exception("key is null");
		}

		return EncryptUtils.encrypt(plaintext.getBytes("UTF-8"), saltKey,
				initVector);
	}

	public static byte[] encrypt(byte[] pt, String saltKey, String initVector)
			throws Exception {

		byte[] raw = saltKey.getBytes("UTF-8");
		// The limit is in UTF-8 bytes, not characters: a 17-byte key is refused, and a 10-byte key
		// gets six trailing zero bytes.
		if (raw.length > 16) {
			throw new Exception("key length is larger than 16 bytes");
		}

		byte[] key = new byte[16];

		for (int i = 0; i < key.length; i++) {
			if (i < raw.length) {
				key[i] = raw[i];
			} else {
				key[i] = 0;
			}
		}

		SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		IvParameterSpec iv = new IvParameterSpec(initVector.getBytes("UTF-8"));

		cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
		// The output is always a multiple of 16 bytes, because PKCS5 always adds padding; a
		// 16-byte plaintext gives 32 bytes.
		return cipher.doFinal(pt);
	}

	// decrypt with salt
	public static String decrypt(byte[] ct, String saltKey, String initVector)
			throws Exception {
		if (saltKey == null) {
			throw new Exception("key is null");
		}
		// This key derivation must stay identical to the one in encrypt, or ciphertext will not
		// decrypt.
		byte[] raw = saltKey.getBytes("UTF-8");
		if (raw.length > 16) {
			throw new Exception("key length is larger than 16 bytes");
		}

		byte[] key = new byte[16];

		for (int i = 0; i < key.length; i++) {
			if (i < raw.length) {
				key[i] = raw[i];
			} else {
				key[i] = 0;
			}
		}

		SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		IvParameterSpec iv = new IvParameterSpec(initVector.getBytes("UTF-8"));

		cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);

		// A wrong key, a wrong vector or damaged input usually fails here with a padding
		// exception.
		byte[] original = cipher.doFinal(ct);

		return new String(original, "UTF-8");
	}

	// encrypt with salt key, return hex encode output
	public static String encryptHex(String plaintext, String saltKey,
			String initVector) throws Exception {

		byte[] encodes = EncryptUtils.encrypt(plaintext, saltKey, initVector);

		StringBuffer result = new StringBuffer();

		for (int i = 0; i < encodes.length; i++) {
			// The mask is applied before the shift so a negative byte does not sign-extend. For
			// byte 0xF2 (-14) the high nibble is 15 and gives 'F', the low nibble is 2 and gives
			// '2'; the output is uppercase, two characters per byte.
			byte b1 = (byte) ((encodes[i] & 0xF0) >> 4);
			byte b2 = (byte) (encodes[i] & 0x0F);
			if (b1 < 10) {
				result.append((char) ('0' + b1));
			} else {
				result.append((char) ('A' + (b1 - 10)));
			}

			if (b2 < 10) {
				result.append((char) ('0' + b2));
			} else {
				result.append((char) ('A' + (b2 - 10)));
			}
		}

		return result.toString();
	}

	// encrypt with salt key, return base64 encode output
	public static String encryptBase64(String plaintext, String saltKey,
			String initVector) throws Exception {

		byte[] secure = encrypt(plaintext, saltKey, initVector);
		// Guava's standard Base64 alphabet, with '=' padding.
		return BaseEncoding.base64().encode(secure);
	}

	public static String encryptBase64(String plaintext, String saltKey)
			throws Exception {
		return encryptBase64(plaintext, saltKey, "1A2B3C4D5E6F7J8H");
	}

	public static String encryptHex(String plaintext, String saltKey)
			throws Exception {
		return encryptHex(plaintext, saltKey, "1A2B3C4D5E6F7J8H");
	}

	// decrypt with salt key and base64 encode input
	public static String decryptBase64(String secureText, String saltKey)
			throws Exception {
		return decryptBase64(secureText, saltKey, "1A2B3C4D5E6F7J8H");
	}

	// decrypt with salt key and hex input
	public static String decryptHex(String secureText, String saltKey)
			throws Exception {
		return decryptHex(secureText, saltKey, "1A2B3C4D5E6F7J8H");
	}

	// decrypt with salt key and base64 encode input
	public static String decryptBase64(String secureText, String saltKey,
			String initVector) throws Exception {
		// Input that is not valid Base64 throws IllegalArgumentException before any decryption.
		byte[] ct = BaseEncoding.base64().decode(secureText);
		return decrypt(ct, saltKey, initVector);
	}

	// decrypt with salt key and hex input
	public static String decryptHex(String secureText, String saltKey,
			String initVector) throws Exception {
		// Each pair of hex digits becomes one byte, and the cast wraps values above 127, so "F2"
		// gives 242, stored as -14. An odd trailing digit is dropped.
		byte[] ct = new byte[secureText.length() / 2];

		for (int i = 0; i < ct.length; i++) {
			String b = secureText.substring(i * 2, i * 2 + 2);
			ct[i] = (byte) Integer.parseInt(b, 16);
		}

		return decrypt(ct, saltKey, initVector);
	}

	/**
	 * Prints both encodings of a sample, then decrypts a Base64 and a hex ciphertext with the same
	 * key and default vector.
	 */
	public static void main(String[] args) throws Exception {
		String pt = "adaptive://203.0.113.22:16100/spls1/live/fr_de_pc_1111";
		String key = "1234567890123456";
		System.out.println(EncryptUtils.encryptBase64(pt, key));
		System.out.println(EncryptUtils.encryptHex(pt, key));

		String ct = "8mO3SImqvoHRwdseEnBG5YQ0ye14OLmqPzQwI5yZKifrSa2vXTBkFglOxLmBKgFD2vg6hPoUTtLzmz+uMjA7yg==";
		String ctHex = "F263B74889AABE81D1C1DB1E127046E58434C9ED7838B9AA3F3430239C992A27EB49ADAF5D306416094EC4B9812A0143DAF83A84FA144ED2F39B3FAE32303BCA";

		System.out.println(EncryptUtils.decryptBase64(ct, key));
		System.out.println(EncryptUtils.decryptHex(ctHex, key));
	}
}
