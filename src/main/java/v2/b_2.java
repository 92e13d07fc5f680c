package v2;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class b_2 implements d_2 {
    private final IBinder b;

    public b_2(IBinder b) {
        this.b = b;
    }

    @Override
    public IBinder asBinder() {
        return b;
    }

    public byte[] a(byte[] data) throws RemoteException {
        Parcel in = Parcel.obtain();
        Parcel out = Parcel.obtain();
        try {
            in.writeInterfaceToken("de.blinkt.openvpn.api.ExternalCertificateProvider");
            in.writeByteArray(data);
            b.transact(IBinder.FIRST_CALL_TRANSACTION, in, out, 0);
            out.readException();
            return out.createByteArray();
        } finally {
            out.recycle();
            in.recycle();
        }
    }
}
