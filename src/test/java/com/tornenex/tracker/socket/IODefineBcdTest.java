/*
 * Pins down IODefine's BCD helpers. PhoneString2BCD packs digits two per byte, high nibble first,
 * with E in unused or non-digit nibbles, and BCD2String unpacks them. String2BCD packs hex text
 * into a given number of bytes.
 */
package com.tornenex.tracker.socket;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The BCD packing of phone numbers and hex codes that the socket packets carry. */
@RunWith(RobolectricTestRunner.class)
public class IODefineBcdTest
{
	@Test
	public void phoneNumberPacksTwoDigitsPerByteAndComesBack()
	{
		byte[] bcd = new byte[6];
		IODefine.PhoneString2BCD("13800138000", bcd);
		// 11 digits fill five bytes and the high nibble of the sixth; the leftover low nibble is
		// E, which gives 0x0E.
		assertArrayEquals(new byte[] { 0x13, (byte) 0x80, 0x01, 0x38, 0x00, 0x0E }, bcd);

		byte[] text = new byte[13];
		// 6 bytes unpack to 12 characters, and the 13-byte buffer leaves one more byte after them.
		IODefine.BCD2String(6, text, bcd);
		// The filler nibble E of an odd length reads back as 0, ending the text.
		assertArrayEquals("13800138000\0\0".getBytes(), text);
	}

	@Test
	public void nonDigitsBecomeFillerAndShortBuffersAreLeftAlone()
	{
		byte[] bcd = new byte[2];
		IODefine.PhoneString2BCD("1+3", bcd);
		// '+' is not a digit, so it becomes E: each character takes one nibble, and "1+3" packs as
		// 1E 3E.
		assertArrayEquals(new byte[] { 0x1E, 0x3E }, bcd);

		byte[] tooSmall = new byte[] { 0x55 };
		// Three digits need two bytes; with only one, the buffer keeps its 0x55.
		IODefine.PhoneString2BCD("123", tooSmall);
		assertArrayEquals(new byte[] { 0x55 }, tooSmall);
	}

	@Test
	public void hexTextPacksEitherCaseAndIgnoresTheRest()
	{
		byte[] out = new byte[2];
		// Only 2 bytes' worth, four hex characters, is packed, so "FF" is left off; 'b' packs the
		// same as 'B'.
		IODefine.String2BCD(2, "1A2bFF", out);
		assertArrayEquals(new byte[] { 0x1A, 0x2B }, out);

		byte[] untouched = new byte[] { 0x77, 0x77 };
		// "1A2" has only three characters for two bytes, so nothing is written.
		IODefine.String2BCD(2, "1A2", untouched);
		assertArrayEquals(new byte[] { 0x77, 0x77 }, untouched);
	}
}
