// Stand-in for an external certificate provider app (another program, bound through the action
// "de.blinkt.openvpn.api.ExternalCertificateProvider"): signs the data it is given with the RSA key it holds.
package de.blinkt.openvpn.api;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

public class ExternalCertificateProviderService extends Service {
    public static final String DESCRIPTOR = "de.blinkt.openvpn.api.ExternalCertificateProvider";
    public static final KeyPair KEY;

    static {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KEY = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private final Binder binder = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only the first call code is answered here; every other code goes to Binder's default
            // handling, which serves none of the provider's calls, so the further calls a real
            // provider answers, such as the certificate chain, get no reply.
            if (code != FIRST_CALL_TRANSACTION) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            try {
                Signature signature = Signature.getInstance("NONEwithRSA");
                signature.initSign(KEY.getPrivate());
                signature.update(data.createByteArray());
                byte[] signed = signature.sign();
                reply.writeNoException();
                reply.writeByteArray(signed);
            } catch (GeneralSecurityException e) {
                reply.writeException(new IllegalArgumentException(e.getMessage()));
            }
            return true;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
