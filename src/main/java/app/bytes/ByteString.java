/*
 * Keeps its own copy of a byte array as a value whose equality and hash depend only on the
 * contents. The constructor and copyOf copy bytes in, toByteArray copies them out, and toString
 * passes the array to ByteFormatter.
 */
package app.bytes;

import encoding.ByteFormatter;

import java.util.Arrays;

public final class ByteString {

    public final byte[] bytes;


    /**
     * Copies the first length bytes of source. arraycopy throws if length is negative or larger
     * than source.length, for example length 4 with a 3-byte source.
     */
    public ByteString(int length, byte[] source) {
        bytes = new byte[length];
        System.arraycopy(source, 0, bytes, 0, length);
    }

    public static ByteString copyOf(byte[] data) {
        if (data == null) {
            throw new NullPointerException("data must be non-null");
        }
        return new ByteString(data.length, data);
    }

    

    /**
     * Returns a fresh copy on each call, so a caller that modifies the result leaves this object's
     * bytes and hash unchanged.
     */
    public final byte[] toByteArray(){
        byte[] output = this.bytes;
        byte[] output2 = new byte[output.length];
        System.arraycopy(output, 0, output2, 0, output.length);
        return output2;
    }

    @Override
    public final boolean equals(Object other) {
        if(other instanceof ByteString){
            // Two instances whose arrays hold the same bytes in the same order are equal, which
            // agrees with hashCode below.
            return Arrays.equals(((ByteString)other).bytes, this.bytes);
        }
        return false;
    }

    @Override
    public final int hashCode(){
        return Arrays.hashCode(this.bytes);
    }

    @Override
    public final String toString() {
        return "Bytes(" + ByteFormatter.format(bytes) + ")";
    }
}
