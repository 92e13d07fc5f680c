/*
 * Checks that ByteString copies bytes on the way in and on the way out, compares and hashes by
 * content, prints as hex, and rejects null or too-short input.
 */
package app.bytes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class ByteStringTest {
    @Test
    public void copiesInAndOutAndComparesByContent() {
        byte[] source = {0x01, (byte) 0xab, 0x7f};
        ByteString bytes = ByteString.copyOf(source);
        // Changing the source and the returned array after the copy must not reach the stored
        // bytes.
        source[0] = 9;
        bytes.toByteArray()[1] = 0;
        assertArrayEquals(new byte[] {0x01, (byte) 0xab, 0x7f}, bytes.toByteArray());
        assertEquals("Bytes(01ab7f)", bytes.toString());
        // Only the first 3 of the 4 bytes count, so this equals the copy even though the array
        // holds a trailing 0x10.
        ByteString same = new ByteString(3, new byte[] {0x01, (byte) 0xab, 0x7f, 0x10});
        assertEquals(same, bytes);
        assertEquals(same.hashCode(), bytes.hashCode());
        // A length of 2 gives different content, so the two values must not be equal.
        assertNotEquals(new ByteString(2, source), bytes);
    }

    @Test
    public void rejectsNullAndShortSources() {
        assertEquals("data must be non-null", assertThrows(NullPointerException.class, () -> ByteString.copyOf(null)).getMessage());
        assertThrows(IndexOutOfBoundsException.class, () -> new ByteString(4, new byte[3]));
    }
}
