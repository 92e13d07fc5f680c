/*
 * Keeps a service proxy together with a context and a connection. close() passes that connection
 * to the context's unbindService, so a try-with-resources block ends the binding when it exits.
 */
package app.certificate;

import android.content.Context;
import android.content.ServiceConnection;

public final class CertificateServiceBinding implements AutoCloseable {
    private final Context context;
    private final ServiceConnection connection;
    public final ExternalCertificateProvider service;

    public CertificateServiceBinding(Context context, ServiceConnection connection, ExternalCertificateProvider service) {
        this.context = context;
        this.connection = connection;
        this.service = service;
    }

    @Override
    public void close() {
        context.unbindService(connection);
    }
}
