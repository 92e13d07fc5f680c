// Stand-in for a browser's custom-tabs service binder (another app serves the real one): reads what each
// call sends, in order, into `received` and answers as a browser would for known and unknown sessions.
package android.support.customtabs;

import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public interface ICustomTabsService {
    String DESCRIPTOR = "android.support.customtabs.ICustomTabsService";

    /**
     * Unlike the Stub that AIDL generates, which is abstract and hands each call to the service's
     * own methods, this one reads every call's arguments itself into `received` and writes fixed
     * replies that depend only on whether the session was registered.
     */
    class Stub extends Binder {
        public final List<Object> received = new ArrayList<>();
        private final Set<IBinder> sessions = new HashSet<>();

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code < 2 || code > 14 || code == 5 || code == 10 || code == 12) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            received.add(code);
            if (code == 2) {
                received.add(data.readLong());
                reply.writeNoException();
                reply.writeInt(1);
                return true;
            }
            IBinder session = data.readStrongBinder();
            received.add(session);
            if (code == 9) {
                received.add(data.readInt());
            }
            if (code == 8) {
                received.add(data.readString());
            }
            if (code == 14) {
                received.add(data.readStrongBinder());
            }
            if (code == 4 || code == 7 || code == 9 || code == 11) {
                received.add(data.readInt() != 0 ? Uri.CREATOR.createFromParcel(data) : null);
            }
            if (code != 3 && code != 7) {
                received.add(data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
            }
            if (code == 4) {
                int size = data.readInt();
                List<Bundle> others = size < 0 ? null : new ArrayList<>();
                for (int i = 0; i < size; i++) {
                    others.add(data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
                }
                received.add(others);
            }
            if (session == null) {
                reply.writeException(new SecurityException("No session callback"));
                return true;
            }
            if (code == 3) {
                sessions.add(session);
            }
            boolean known = sessions.contains(session);
            reply.writeNoException();
            reply.writeInt(code == 8 ? (known ? 0 : -1) : (known ? 1 : 0));
            return true;
        }
    }
}
