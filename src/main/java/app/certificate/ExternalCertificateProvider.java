/*
 * Binder interface type for the certificate provider; it declares no methods.
 */
package app.certificate;

import android.os.IInterface;

public interface ExternalCertificateProvider extends IInterface {
}
