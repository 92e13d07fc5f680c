/*
 * Client-side binder proxy. getSignedData writes the interface token and the input bytes, then
 * makes a blocking two-way call with the first transaction code. It rethrows any exception the
 * remote side wrote and returns the reply's byte array. Both parcels are recycled even when the
 * call throws.
 */
package app.certificate;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class ExternalCertificateProviderProxy implements ExternalCertificateProvider {
    private final IBinder remote;

    public ExternalCertificateProviderProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    public byte[] getSignedData(byte[] data) throws RemoteException {
        Parcel in = Parcel.obtain();
        Parcel out = Parcel.obtain();
        try {
            in.writeInterfaceToken("de.blinkt.openvpn.api.ExternalCertificateProvider");
            in.writeByteArray(data);
            remote.transact(IBinder.FIRST_CALL_TRANSACTION, in, out, 0);
            out.readException();
            return out.createByteArray();
        } finally {
            out.recycle();
            in.recycle();
        }
    }
}
