// Host stand-in for the device's TUN: a Robolectric shadow of VpnService.Builder. The String
// overloads of addAddress/addRoute/addDnsServer go to the InetAddress ones (the String parser is Android-only),
// and establish() opens this machine's /dev/net/tun (or, where that can't be opened, a file named
// "tun" in a temp folder) while the app holds VPN consent; without consent it gives null, as on a
// device. Allowed and disallowed apps are checked against the installed packages, as the device's
// package service does. The builder's configuration is kept for tests and the start command to read.
// An established tunnel is a VPN network of the app's uid on the device's ConnectivityManager until
// every descriptor of it is closed, as the kernel counts them; a new tunnel replaces the old one.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.HashSet;
import java.util.Set;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /** The configuration (com.android.internal.net.VpnConfig) of the last builder that established. */
    public static Object lastConfig;
    /** The descriptors open on the current tunnel, and the VPN network that they keep up. */
    private static final Set<Integer> tunnelFds = new HashSet<>();
    private static Network vpnNetwork;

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
        ParcelFileDescriptor tun;
        try {
            tun = ParcelFileDescriptor.open(new File("/dev/net/tun"), ParcelFileDescriptor.MODE_READ_WRITE);
        } catch (IOException | RuntimeException noDevice) {
            File folder = new File(System.getProperty("java.io.tmpdir"), "host-tun");
            folder.mkdirs();
            tun = ParcelFileDescriptor.open(new File(folder, "tun"),
                    ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
        }
        try {
            tunnelUp(service.getSystemService(ConnectivityManager.class), ShadowHostLinux.number(tun.getFileDescriptor()),
                    service.getApplicationInfo().uid);
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
        return tun;
    }

    private static synchronized void tunnelUp(ConnectivityManager connectivity, int fd, int uid) {
        if (vpnNetwork != null) shadowOf(connectivity).removeNetwork(vpnNetwork);
        tunnelFds.clear();
        tunnelFds.add(fd);
        int netId = 100;
        for (Network network : connectivity.getAllNetworks()) netId = Math.max(netId, network.getNetId() + 1);
        vpnNetwork = ShadowNetwork.newInstance(netId);
        shadowOf(connectivity).addNetwork(vpnNetwork, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(connectivity).setNetworkCapabilities(vpnNetwork, new NetworkCapabilities.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_VPN).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).setOwnerUid(uid).setAdministratorUids(new int[] {uid})
                .build());
    }

    /** A copy (dup, dup2, F_DUPFD) of a tunnel descriptor holds the tunnel too; dup2 closes the one it replaces. */
    static synchronized void duplicated(int from, int to) {
        if (tunnelFds.contains(from)) tunnelFds.add(to);
        else closed(to);
    }

    /** The VPN network goes when the tunnel's last descriptor is closed. */
    static synchronized void closed(int fd) {
        if (!tunnelFds.remove(fd) || !tunnelFds.isEmpty()) return;
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).removeNetwork(vpnNetwork);
        vpnNetwork = null;
    }
}
