/*
 * Appends the parcel's position and size, so message Bad at 8 of 20 reads Bad Parcel: pos=8
 * size=20.
 */
package app.common;

import android.os.Parcel;

public class ParcelParseException extends RuntimeException {
    public ParcelParseException(String message, Parcel parcel) {
        super(message + " Parcel: pos=" + parcel.dataPosition() + " size=" + parcel.dataSize());
    }
}
