// Stand-in for sing-box's Android library (libbox, io.nekohasekai.libbox): the core is not here.
// What the core asks of the app it runs in.
package io.nekohasekai.libbox;

public interface PlatformInterface {
    boolean usePlatformAutoDetectInterfaceControl();

    void autoDetectInterfaceControl(int fd) throws Exception;

    int openTun(TunOptions options) throws Exception;

    boolean useProcFS();

    int findConnectionOwner(int ipProtocol, String sourceAddress, int sourcePort, String destinationAddress, int destinationPort) throws Exception;

    String packageNameByUid(int uid) throws Exception;

    int uidByPackageName(String packageName) throws Exception;

    void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;

    void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;

    NetworkInterfaceIterator getInterfaces() throws Exception;

    boolean underNetworkExtension();

    boolean includeAllNetworks();

    WIFIState readWIFIState();

    LocalDNSTransport localDNSTransport();

    StringIterator systemCertificates();

    void writeLog(String message);

    void clearDNSCache();

    void sendNotification(Notification notification) throws Exception;
}
