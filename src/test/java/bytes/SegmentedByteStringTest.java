/*
 * Builds a Buffer by hand from four segments whose arrays hold extra bytes outside pos..limit. It
 * then checks that a SegmentedByteString snapshot acts like a plain ByteString of the same bytes
 * when reading, encoding, comparing and hashing. It also checks that writing the snapshot into
 * another buffer shares the segment arrays.
 */
package bytes;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import org.junit.Test;

public class SegmentedByteStringTest {
	private final Buffer buffer = new Buffer();

	// "Hello World!" in segments "Hel", "lo W", "orld", "!" at offsets inside bigger arrays.
	private Segment[] fill() {
		Segment[] s = {seg("..Hel", 2, 5), seg("lo W..", 0, 4), seg("#orld#", 1, 5), seg("!", 0, 1)};
		// The head starts as a one-segment ring linking to itself, and push appends each following
		// segment. size is set by hand to 3+4+4+1=12.
		buffer.head = s[0].next = s[0].prev = s[0];
		for (int i = 1; i < s.length; i++) s[i - 1].push(s[i]);
		buffer.size = 12;
		return s;
	}

	private static Segment seg(String text, int pos, int limit) {
		Segment s = new Segment(text.getBytes(UTF_8), pos, limit);
		// Segments start unshared so the test can see which ones taking a snapshot marks as
		// shared.
		s.shared = false;
		return s;
	}

	@Test
	public void snapshotReadsLikeItsBytesAndWritesBackSharing() {
		Segment[] s = fill();
		// The first 11 bytes cover the first three segments and none of "!". That is why s[3]
		// stays unshared below.
		ByteString snap = new SegmentedByteString(buffer, 11);
		ByteString plain = new ByteString("Hello World".getBytes(UTF_8));
		assertEquals(11, snap.size());
		assertEquals('W', snap.byteAt(6));
		assertArrayEquals(plain.toByteArray(), snap.toByteArray());
		assertEquals("Hello World", snap.utf8());
		assertEquals(plain.hex(), snap.hex());
		assertEquals("SGVsbG8gV29ybGQ=", snap.base64());
		assertEquals("lo Wo", snap.substring(3, 8).utf8());
		assertEquals("hello world", snap.toAsciiLowercase().utf8());
		assertTrue(snap.rangeEquals(2, plain, 2, 7) && snap.rangeEquals(2, plain.toByteArray(), 2, 7));
		assertTrue(snap.equals(plain) && plain.equals(snap));
		assertEquals(plain.hashCode(), snap.hashCode());
		assertTrue(s[0].shared && s[1].shared && s[2].shared);
		assertFalse(s[3].shared);

		Buffer out = new Buffer();
		snap.write(out);
		assertEquals(11, out.size);
		// The written buffer reuses s[1]'s array rather than copying it, and it forms a ring of
		// three segments.
		assertSame(s[1].data, out.head.next.data);
		assertSame(out.head, out.head.next.next.next);
		assertEquals(plain, new SegmentedByteString(out, 11));
		try {
			// 13 bytes cannot be taken from a 12-byte buffer.
			new SegmentedByteString(buffer, 13);
			fail();
		} catch (ArrayIndexOutOfBoundsException expected) {
		}
	}

	@Test
	public void segmentBoundariesAndBounds() {
		fill();
		ByteString snap = new SegmentedByteString(buffer, 12);
		byte[] text = "Hello World!".getBytes(UTF_8);
		byte[] other = "Hello_World!".getBytes(UTF_8);
		for (int off = 0; off <= 12; off++) {
			if (off < 12) assertEquals(text[off], snap.byteAt(off));
			for (int n = 0; off + n <= 12; n++) {
				// other differs from text only at index 5. So a range matches exactly when it
				// starts after 5 or ends at or before 5: off=3, n=2 matches, but off=3, n=3 does
				// not.
				boolean same = off > 5 || off + n <= 5;
				assertEquals(off + "+" + n, same, snap.rangeEquals(off, other, off, n));
				assertEquals(same, snap.rangeEquals(off, new ByteString(other), off, n));
			}
		}
		// 8+5 runs past the 12 bytes. A negative offset fails, and so does a range of 12 bytes
		// starting at offset 1 of a 12-byte array.
		assertFalse(snap.rangeEquals(8, text, 8, 5));
		assertFalse(snap.rangeEquals(-1, text, 0, 1));
		assertFalse(snap.rangeEquals(0, text, 1, 12));
		try {
			snap.byteAt(12);
			fail();
		} catch (ArrayIndexOutOfBoundsException expected) {
		}
	}

	@Test
	public void hashIsCachedOnceComputed() {
		Segment[] s = fill();
		ByteString snap = new SegmentedByteString(buffer, 12);
		int hash = snap.hashCode();
		// The snapshot reads the segment arrays directly, so the edit shows in utf8. The hash was
		// already cached and stays the same, while a new snapshot hashes the changed bytes.
		s[2].data[1] = 'O';
		assertEquals("Hello WOrld!", snap.utf8());
		assertEquals(hash, snap.hashCode());
		assertNotEquals(hash, new SegmentedByteString(buffer, 12).hashCode());
	}
}
