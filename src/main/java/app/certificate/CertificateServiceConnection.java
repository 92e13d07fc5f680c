/*
 * Hands the bound service, wrapped in an ExternalCertificateProviderProxy, to whichever thread
 * waits on the queue. If put is interrupted, the interrupt flag is restored and that proxy is
 * dropped. A disconnection does nothing here.
 */
package app.certificate;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import java.util.concurrent.BlockingQueue;

public final class CertificateServiceConnection implements ServiceConnection {
    private final BlockingQueue<ExternalCertificateProvider> responseQueue;

    public CertificateServiceConnection(BlockingQueue<ExternalCertificateProvider> responseQueue) {
        this.responseQueue = responseQueue;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        try {
            responseQueue.put(new ExternalCertificateProviderProxy(service));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}
