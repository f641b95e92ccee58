/*
 * Exercises ByteStream without Android. Ints and shorts are pushed little-endian by default, or
 * big-endian when the flag is true. The buffer must grow past its starting capacity and keep its
 * bytes. Reading back uses at() with no index, which returns the next byte in order, or at(i) for
 * a given position.
 */
package com.tornenex.tracker.datamanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/** The byte order of pushed numbers, growth past the buffer, and reading back. */
public class ByteStreamTest
{
	@Test
	public void numbersGoInLittleOrBigEndian()
	{
		// A capacity of 4 holds a single int, so every push after the first forces the buffer to
		// grow.
		ByteStream stream = new ByteStream(4);
		stream.push(0x12345678);
		stream.push(0x12345678, true);
		stream.push((short) 0x1234, true);
		stream.push((short) 0x1234);
		// 0x12345678 without the flag gives 78 56 34 12 and with it 12 34 56 78; the short gives
		// 12 34 big-endian, then 34 12.
		byte[] expected = { 0x78, 0x56, 0x34, 0x12, 0x12, 0x34, 0x56, 0x78, 0x12, 0x34, 0x34, 0x12 };
		assertEquals(expected.length, stream.size());
		for (byte b : expected)
		{
			assertEquals(b, stream.at());
		}
	}

	@Test
	public void growingKeepsTheBytesAlreadyPushed()
	{
		ByteStream stream = new ByteStream();
		// 190 bytes, then 12, then 1 makes 203. Only the size, array() being at least that long
		// and the earlier bytes surviving growth are checked.
		byte[] first = new byte[190];
		for (int i = 0; i < first.length; i++)
		{
			first[i] = (byte) i;
		}
		stream.push(first, first.length);
		stream.push(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 }, 12);
		stream.push((byte) 99);
		assertEquals(203, stream.size());
		assertTrue(stream.array().length >= 203);
		// Position 189 is the last byte of the first batch and 201 the last of the second, so both
		// sides of the growth are checked.
		assertEquals((byte) 189, stream.at(189));
		assertEquals(12, stream.at(201));
		assertEquals(99, stream.at(202));

		// pop drops the last byte, 99, and the copy keeps the 202 bytes left.
		stream.pop();
		assertEquals(202, stream.size());
		ByteStream copy = stream.copy();
		assertEquals(202, copy.size());
		assertEquals(12, copy.at(201));
	}

	@Test
	public void readingOutsideTheDataThrows()
	{
		ByteStream stream = new ByteStream(8);
		stream.push((byte) 7);
		stream.push((byte) 8);
		assertEquals(7, stream.at());
		assertEquals(8, stream.at());
		try
		{
			stream.at();
			fail("read past the data");
		} catch (IndexOutOfBoundsException expected)
		{
		}
		try
		{
			stream.at(-1);
			fail("read before the data");
		} catch (IndexOutOfBoundsException expected)
		{
		}
		stream.clear();
		assertTrue(stream.isEmpty());
	}
}
