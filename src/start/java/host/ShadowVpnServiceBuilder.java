// Host stand-in for the device's TUN: a Robolectric shadow of VpnService.Builder. The String
// overloads of addAddress/addRoute/addDnsServer go to the InetAddress ones (the String parser is Android-only),
// and establish() opens this machine's /dev/net/tun (or, where that can't be opened, a file named
// "tun" in a temp folder) while the app holds VPN consent; without consent it gives null, as on a
// device. Allowed and disallowed apps are checked against the installed packages, as the device's
// package service does. The builder's configuration is kept for tests and the start command to read.
package host;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /** The configuration (com.android.internal.net.VpnConfig) of the last builder that established. */
    public static Object lastConfig;

    @RealObject private VpnService.Builder realBuilder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) throws IOException {
        return realBuilder.addAddress(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) throws IOException {
        return realBuilder.addRoute(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) throws IOException {
        return realBuilder.addDnsServer(InetAddress.getByName(address));
    }

    /** The device's package service: an app that is not installed can't be allowed or disallowed. */
    @Implementation
    protected void verifyApp(String packageName) throws PackageManager.NameNotFoundException {
        VpnService service = ReflectionHelpers.getField(realBuilder, "this$0");
        service.getPackageManager().getApplicationInfo(packageName, 0);
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        VpnService service = ReflectionHelpers.getField(realBuilder, "this$0");
        if (VpnService.prepare(service) != null) return null;
        lastConfig = ReflectionHelpers.getField(realBuilder, "mConfig");
        ReflectionHelpers.setField(lastConfig, "addresses", ReflectionHelpers.getField(realBuilder, "mAddresses"));
        ReflectionHelpers.setField(lastConfig, "routes", ReflectionHelpers.getField(realBuilder, "mRoutes"));
        try {
            return ParcelFileDescriptor.open(new File("/dev/net/tun"), ParcelFileDescriptor.MODE_READ_WRITE);
        } catch (IOException | RuntimeException noDevice) {
            File folder = new File(System.getProperty("java.io.tmpdir"), "host-tun");
            folder.mkdirs();
            return ParcelFileDescriptor.open(new File(folder, "tun"),
                    ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
        }
    }
}
