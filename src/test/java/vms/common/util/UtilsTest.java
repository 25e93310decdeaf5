/*
 * Checks EncryptUtils round trips in hex and Base64, fixed known ciphertexts and the 16-byte key
 * limit. It also checks that DateUtils formats a parsed date and describes days near today.
 */
package vms.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Calendar;

import org.junit.Test;

public class UtilsTest {

	@Test
	public void encryptRoundTripsAndFixedCiphertexts() throws Exception {
		String key = "1234567890123456";
		String text = "some text 中文";
		assertEquals(text, EncryptUtils.decryptHex(EncryptUtils.encryptHex(text, key), key));
		// A key shorter than 16 bytes is accepted as long as both sides use it.
		assertEquals(text, EncryptUtils.decryptBase64(EncryptUtils.encryptBase64(text, "short"), "short"));
		// The three-argument forms take a second string that must match on encrypt and decrypt.
		assertEquals(text, EncryptUtils.decryptBase64(EncryptUtils.encryptBase64(text, key, "0000111122223333"), key,
				"0000111122223333"));

		// The ciphertexts that EncryptUtils.main decrypts.
		String ct = "8mO3SImqvoHRwdseEnBG5YQ0ye14OLmqPzQwI5yZKifrSa2vXTBkFglOxLmBKgFD2vg6hPoUTtLzmz+uMjA7yg==";
		String ctHex = "F263B74889AABE81D1C1DB1E127046E58434C9ED7838B9AA3F3430239C992A27EB49ADAF5D306416094EC4B9812A0143DAF83A84FA144ED2F39B3FAE32303BCA";
		String plain = EncryptUtils.decryptBase64(ct, key);
		assertTrue(plain, plain.startsWith("adaptive://"));
		// The hex and Base64 ciphertexts decode to the same plaintext.
		assertEquals(plain, EncryptUtils.decryptHex(ctHex, key));
		// Encrypting the plaintext again gives the same Base64 text, so output with this key is
		// deterministic.
		assertEquals(ct, EncryptUtils.encryptBase64(plain, key));

		try {
			EncryptUtils.encryptHex(text, "12345678901234567");
			// A 17-byte key is rejected with this exact message.
			fail("a 17-byte key was taken");
		} catch (Exception expected) {
			assertEquals("key length is larger than 16 bytes", expected.getMessage());
		}
	}

	@Test
	public void datesFormatParseAndDescribe() {
		String full = DateUtils.formatFullDate(DateUtils.parseDate("2026-03-04T05:06:07").toDate());
		// Only the prefix is checked, since the full format may add more after the seconds.
		assertTrue(full, full.startsWith("2026-03-04T05:06:07"));

		Calendar day = Calendar.getInstance();
		// Today, yesterday and tomorrow get fixed words.
		assertEquals("今天", DateUtils.getDateDesc(day.getTime()));
		day.add(Calendar.DATE, -1);
		assertEquals("昨天", DateUtils.getDateDesc(day.getTime()));
		day.add(Calendar.DATE, 2);
		assertEquals("明天", DateUtils.getDateDesc(day.getTime()));
		// After -1, +2 and +2 the date is three days ahead, so the month and day form is used;
		// Calendar months count from 0, hence the +1.
		day.add(Calendar.DATE, 2);
		assertEquals((day.get(Calendar.MONTH) + 1) + "月" + day.get(Calendar.DATE) + "日", DateUtils.getDateDesc(day.getTime()));
	}
}
