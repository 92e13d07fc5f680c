/*
 * Collects the system CA certificates once, in the constructor, as PEM strings, then hands them
 * out one at a time through the libbox StringIterator interface. The Android CA key store is tried
 * first. When KeyStore.getInstance throws KeyStoreException, the certificates come from the
 * default TrustManagerFactory's X509 trust managers instead. Any other exception is logged and
 * ends collection, keeping only the PEMs already built, possibly none.
 */
package certs;

import io.nekohasekai.libbox.StringIterator;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The system's CA certificates as PEM: those of the Android key store "AndroidCAStore", or, where
 * no such store exists (a JVM), the default trust store's.
 */
public final class SystemCertificateIterator implements StringIterator {
    public final Iterator<String> items;

    public SystemCertificateIterator() {
        List<String> pems = new ArrayList<>();
        try {
            List<Certificate> certificates = new ArrayList<>();
            try {
                KeyStore store = KeyStore.getInstance("AndroidCAStore");
                // Loading with no stream and no password opens the Android CA store, which needs
                // no file.
                store.load(null, null);
                for (Enumeration<String> aliases = store.aliases(); aliases.hasMoreElements(); ) {
                    // One certificate per alias, in the store's enumeration order.
                    certificates.add(store.getCertificate(aliases.nextElement()));
                }
            } catch (java.security.KeyStoreException noAndroidStore) {
                // Init with a null KeyStore makes the factory use the platform's default trust
                // store.
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init((KeyStore) null);
                for (javax.net.ssl.TrustManager manager : factory.getTrustManagers()) {
                    if (manager instanceof X509TrustManager) {
                        for (X509Certificate certificate : ((X509TrustManager) manager).getAcceptedIssuers()) certificates.add(certificate);
                    }
                }
            }
            // PEM bodies wrap at 64 characters. E.g. a 1,000-byte DER gives 1,336 base64
            // characters on 21 lines, and the encoder adds no trailing newline, so one is added
            // before the END line.
            Base64.Encoder encoder = Base64.getMimeEncoder(64, new byte[] {'\n'});
            for (Certificate certificate : certificates) {
                pems.add("-----BEGIN CERTIFICATE-----\n" + encoder.encodeToString(certificate.getEncoded()) + "\n-----END CERTIFICATE-----\n");
            }
        } catch (Exception e) {
            android.util.Log.w("SingBoxVpn", "system certificates: " + e);
        }
        // Assigned after the catch, so the iterator exists, possibly empty, even when collection
        // failed.
        this.items = pems.iterator();
    }

    @Override
    public final boolean hasNext() {
        return items.hasNext();
    }

    @Override
    public final String next() {
        return items.next();
    }
}
