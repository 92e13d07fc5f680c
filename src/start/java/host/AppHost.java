/*
 * Drives the app under Robolectric. launch builds a fresh host, wires bindable services, installs
 * the device, sets up MainActivity and wraps the main engine in a DartSide. Every event method
 * acts and then calls settle. settle repeatedly drains the service executor, idles the main looper
 * and runs runServices and collectScreens, until nothing changes for four rounds. runServices acts
 * as the system's service lifecycle, working from Robolectric's start and stop queues.
 * collectScreens records the activities that get started and runs the app's own. What is seen is
 * appended to notes as sentences, in order.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.VpnService;
import android.os.IBinder;
import android.net.ConnectivityManager;
import android.net.IpPrefix;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.os.Looper;
import android.provider.Settings;
import android.util.Pair;
import android.window.OnBackInvokedCallback;

import com.pridatra.fastconnect.MainActivity;
import com.pridatra.fastconnect.PandaApplication;
import com.pridatra.fastconnect.SingBoxVpnService;

import io.flutter.embedding.engine.FlutterEngineCache;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of a device under Robolectric: launches MainActivity from the manifest, runs the
 * services that the app starts, stops and binds, delivers screen, permission and back events, and
 * notes what a user would see (screens opened, foreground notifications, tunnels established).
 */
public final class AppHost {
    /**
     * Cast to the manifest's application class; launch reads its mainEngine once the activity is
     * set up.
     */
    public final PandaApplication app = (PandaApplication) RuntimeEnvironment.getApplication();
    public final List<String> notes = new ArrayList<>();
    public ActivityController<MainActivity> controller;
    public DartSide dart;
    /**
     * Services that runServices started, by class, in creation order; an entry leaves only through
     * stop.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    /**
     * The latest start id for each service class, compared with stopSelf ids in runServices.
     */
    private final Map<Class<?>, Integer> lastStartId = new HashMap<>();
    /**
     * Components that bindServices serves with a binder; start requests for them are ignored.
     */
    private final java.util.Set<ComponentName> bound = new java.util.HashSet<>();
    /**
     * The last foreground notification noted for each class, compared by identity, so each new
     * object is noted once.
     */
    private final Map<Class<?>, Notification> shownNotification = new HashMap<>();
    /**
     * Request codes of screens opened for a result that activityResult has not yet answered.
     */
    private final Map<Integer, Intent> startedForResult = new HashMap<>();
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /**
     * The last tunnel config noted, compared by identity.
     */
    private Object shownTunnel;
    /**
     * One counter for all services, so ids are unique across them; the first start gets 1.
     */
    private int startIds;

    /** A fresh app process: statics of an earlier launch in this JVM are not carried over. */
    public static AppHost launch() {
        // FlutterEngineCache is process-wide; without this, obtainMainEngine would hand back an
        // engine left by an earlier launch.
        FlutterEngineCache.getInstance().remove(PandaApplication.MAIN_ENGINE_ID);
        AppHost host = new AppHost();
        // The manifest's android:enableOnBackInvokedCallback="true", which Debian's aapt can't compile.
        host.app.getApplicationInfo().setEnableOnBackInvokedCallback(true);
        // Binders are registered before the activity starts, so binds made during its setup
        // resolve.
        host.bindServices();
        host.installDevice();
        // setup drives the activity to resumed and visible before the first settle.
        host.controller = Robolectric.buildActivity(MainActivity.class).setup();
        host.dart = new DartSide(host.app.mainEngine);
        host.settle();
        return host;
    }

    public MainActivity activity() {
        return controller.get();
    }

    public static void consent(boolean granted) {
        // A null prepare result means consent was already given. Otherwise VpnService.prepare
        // returns this confirmation intent for the app to launch. The setting is static, so it
        // holds for every host in the JVM.
        ShadowVpnService.setPrepareResult(granted ? null
                : new Intent().setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog"));
    }

    /** Runs the main looper and the started services until nothing changes for a while. */
    public void settle() {
        int quiet = 0;
        for (int round = 0; round < 200 && quiet < 4; round++) {
            try {
                // Blocks until the executor reaches an empty task, so work queued ahead of it has
                // been taken first. Any failure ends settle with an IllegalStateException.
                SingBoxVpnService.singleExecutor.submit(() -> { }).get();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
            // A non-short-circuit | so both run every round; with || a service change would skip
            // collecting screens.
            boolean changed = runServices() | collectScreens();
            // quiet counts consecutive unchanged rounds: any change resets it to 0, four in a row
            // end the loop, and 200 rounds is the limit.
            quiet = changed ? 0 : quiet + 1;
            // Sleeps only in quiet rounds, about 60 ms before the loop ends, so background threads
            // can post their work.
            if (quiet > 0) sleep(15);
        }
    }

    public void waitFor(long millis) {
        // Advances the main looper's clock, running messages that fall due; e.g. waitFor(30000)
        // fires TunnelManager's Orbot timeout and its fallback to port 9050.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    public void activityResult(int requestCode, int resultCode, Intent data) {
        // A code nobody opened is noted, but the result is still delivered.
        if (startedForResult.remove(requestCode) == null) notes.add("no screen was opened for request " + requestCode);
        shadowOf(activity()).callOnActivityResult(requestCode, resultCode, data);
        settle();
    }

    public void permissionResult(int requestCode, boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity()).getLastRequestedPermission();
        // Only the last request counts; a mismatched or absent code is answered with empty arrays.
        String[] permissions = request != null && request.requestCode == requestCode ? request.requestedPermissions : new String[0];
        int[] results = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            results[i] = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // The application records the grant or denial too, so later permission checks agree with
        // the answer.
        if (granted) shadowOf(app).grantPermissions(permissions);
        else shadowOf(app).denyPermissions(permissions);
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // Goes through Activity's own dispatch path, which reads these two extras, so the result
        // reaches the app as the system's would.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity(), "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, requestCode),
                ReflectionHelpers.ClassParameter.from(Intent.class, answer));
        settle();
    }

    /** Back as the system gives it: to the top registered back callback, else the activity's default. */
    public void back() {
        Activity activity = activity();
        OnBackInvokedCallback top = topBackCallback(activity.getOnBackInvokedDispatcher());
        // With no registered callback, the activity's default back handling runs.
        if (top != null) top.onBackInvoked();
        else activity.onBackPressed();
        // If back finished the activity, it is taken through destroy, as the system does after a
        // finish.
        if (activity.isFinishing()) {
            controller.pause().stop().destroy();
            notes.add("MainActivity finished");
        }
        settle();
    }

    /** The callback the window would give back to: the last one of the highest priority. */
    private static OnBackInvokedCallback topBackCallback(Object dispatcher) {
        // An attached dispatcher forwards to an actual one that reports the top callback;
        // otherwise its own pending list is scanned.
        Object actual = ReflectionHelpers.getField(dispatcher, "mActualDispatcher");
        if (actual != null) return ReflectionHelpers.callInstanceMethod(actual, "getTopCallback");
        OnBackInvokedCallback top = null;
        int best = Integer.MIN_VALUE;
        for (Pair<OnBackInvokedCallback, Integer> entry : ReflectionHelpers.<List<Pair<OnBackInvokedCallback, Integer>>>getField(dispatcher, "mCallbacks")) {
            // >= lets a later entry win a tie; e.g. (A,0), (B,0), (C,-1) gives B, and an empty
            // list gives null, which falls back to onBackPressed.
            if (entry.second >= best) {
                best = entry.second;
                top = entry.first;
            }
        }
        return top;
    }

    /** The user taps action INDEX of the service's foreground notification. */
    public void notificationAction(String service, int index) throws PendingIntent.CanceledException {
        // Sends that action's PendingIntent as a tap would; an index past the last action throws.
        shadowOf(running(service).get()).getLastForegroundNotification().actions[index].actionIntent.send();
        settle();
    }

    /** The system takes the VPN away from the service. */
    public void revoke(String service) {
        ((VpnService) running(service).get()).onRevoke();
        settle();
    }

    /** The system destroys the service. */
    public void destroy(String service) {
        // No stop request is involved: the service is destroyed directly and removed from running.
        stop(running(service).get().getClass(), "destroyed by the system");
        settle();
    }

    private ServiceController<? extends Service> running(String simpleName) {
        for (Map.Entry<Class<?>, ServiceController<? extends Service>> entry : running.entrySet()) {
            // The first class in creation order with that simple name is used.
            if (entry.getKey().getSimpleName().equals(simpleName)) return entry.getValue();
        }
        throw new IllegalArgumentException(simpleName + " is not running");
    }

    public void recreate() {
        // The activity is destroyed and rebuilt while the Application and its fields survive.
        controller.recreate();
        settle();
    }

    public void close() {
        // Finishing first makes isFinishing true during pause, stop and destroy, unlike in
        // recreate.
        activity().finish();
        controller.pause().stop().destroy();
        settle();
    }

    /** What a device has besides the app: Settings screens, an Android id, a vendor permission, its key store, this machine's network. */
    private void installDevice() {
        ComponentName settings = new ComponentName("com.android.settings", "com.android.settings.Settings");
        android.content.pm.PackageInfo settingsApp = new android.content.pm.PackageInfo();
        settingsApp.packageName = settings.getPackageName();
        settingsApp.applicationInfo = new android.content.pm.ApplicationInfo();
        settingsApp.applicationInfo.packageName = settings.getPackageName();
        // A system-uid, system-flagged package, so the Settings intents the app sends resolve to
        // an installed system activity.
        settingsApp.applicationInfo.uid = android.os.Process.SYSTEM_UID;
        settingsApp.applicationInfo.flags = android.content.pm.ApplicationInfo.FLAG_SYSTEM;
        shadowOf(app.getPackageManager()).installPackage(settingsApp);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(settings);
        for (String action : new String[] {Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES}) {
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Each action is registered twice, once without data and once with the package scheme,
            // so both intent forms resolve. The copy keeps the first filter free of the scheme
            // added next.
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(settings, new IntentFilter(filter));
            filter.addDataScheme("package");
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(settings, filter);
        }
        // Setting the top bit makes the value negative, so toHexString always gives 16 digits;
        // e.g. 1 becomes 8000000000000001.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID,
                Long.toHexString(new java.util.Random().nextLong() | Long.MIN_VALUE));
        // The runtime permission for the app list that the vendor systems this app targets define.
        android.content.pm.PermissionInfo installedApps = new android.content.pm.PermissionInfo();
        installedApps.name = "com.android.permission.GET_INSTALLED_APPS";
        // Dangerous, so the app must request it at run time, and permissionResult can grant or
        // deny it.
        installedApps.protectionLevel = android.content.pm.PermissionInfo.PROTECTION_DANGEROUS;
        shadowOf(app.getPackageManager()).addPermissionInfo(installedApps);
        android.security.keystore2.HostKeyStoreProvider.install();
        // The app's native library folder: where the build puts the stand-in binaries.
        app.getApplicationInfo().nativeLibraryDir = System.getProperty("java.library.path", "").split(java.io.File.pathSeparator)[0];
        installNetwork();
    }

    /** The active network is this machine's default route (/proc/net/route) with its resolvers. */
    private void installNetwork() {
        try {
            LinkProperties link = new LinkProperties();
            for (String line : Files.readAllLines(Paths.get("/proc/net/route"))) {
                String[] column = line.trim().split("\\s+");
                // Skips the header line and every route except the default one, whose destination
                // is 00000000; only the first such route is used.
                if (column.length < 3 || !"00000000".equals(column[1])) continue;
                // The gateway is little-endian hex. Parsing it as a long and then narrowing
                // handles values above 0x7fffffff; e.g. 0102A8C0 becomes C0A80201, the bytes in
                // network order.
                int gateway = Integer.reverseBytes((int) Long.parseLong(column[2], 16));
                link.setInterfaceName(column[0]);
                // A /0 prefix through that gateway on that interface makes this the default route.
                link.addRoute(new RouteInfo(new IpPrefix(InetAddress.getByAddress(new byte[4]), 0),
                        InetAddress.getByAddress(java.nio.ByteBuffer.allocate(4).putInt(gateway).array()), column[0]));
                break;
            }
            List<InetAddress> dns = new ArrayList<>();
            for (String line : Files.readAllLines(Paths.get("/etc/resolv.conf"))) {
                // substring(11) drops the "nameserver " prefix.
                if (line.startsWith("nameserver ")) dns.add(InetAddress.getByName(line.substring(11).trim()));
            }
            link.setDnsServers(dns);
            ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
            Network network = connectivity.getActiveNetwork();
            NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
            shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET);
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            // Both go on the shadow's current active network, so the app sees Ethernet with
            // validated internet.
            shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
            shadowOf(connectivity).setLinkProperties(network, link);
        } catch (java.io.IOException | RuntimeException noNetwork) {
            // If these files are unreadable, the network stays at Robolectric's default and launch
            // goes on.
            notes.add("no network of this machine to give the device: " + noNetwork);
        }
    }

    private void bindServices() {
        try {
            ServiceInfo[] services = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
            for (ServiceInfo info : services == null ? new ServiceInfo[0] : services) {
                // VPN services are not bound here; the app starts them and runServices runs them.
                if ("android.permission.BIND_VPN_SERVICE".equals(info.permission)) continue;
                Class<? extends Service> type = Class.forName(info.name).asSubclass(Service.class);
                ComponentName component = new ComponentName(app, type);
                Intent intent = new Intent().setComponent(component);
                ServiceController<? extends Service> service = Robolectric.buildService(type, intent).create();
                IBinder binder = service.get().onBind(intent);
                if (binder == null) {
                    // A service that returns no binder is destroyed and left for runServices to
                    // start.
                    service.destroy();
                    continue;
                }
                // Binds using this explicit intent receive this binder without a new onBind.
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, binder);
                // A bind by action and package resolves through the manifest's intent filters, as a start does.
                for (IntentFilter filter : shadowOf(app.getPackageManager()).getIntentFiltersForService(component)) {
                    for (int i = 0; i < filter.countActions(); i++) {
                        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                                new Intent(filter.getAction(i)).setPackage(component.getPackageName()), component, binder);
                    }
                }
                bound.add(component);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean runServices() {
        boolean changed = false;
        ShadowApplication shadowApp = shadowOf(app);
        for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; changed = true) {
            // Robolectric lists bindService calls among the started services.
            ComponentName component = resolve(intent);
            // Unresolvable or bound-only services are skipped, but the dequeued intent still
            // counts as a change.
            if (component == null || bound.contains(component)) continue;
            Class<? extends Service> type = serviceClass(component);
            ServiceController<? extends Service> service = running.get(type);
            // One instance per class: a second start calls onStartCommand again on the same
            // service.
            if (service == null) {
                service = Robolectric.buildService(type, intent).create();
                running.put(type, service);
                notes.add(type.getSimpleName() + " created");
            }
            int startId = ++startIds;
            lastStartId.put(type, startId);
            // Flags are 0, and withIntent hands onStartCommand this start's intent.
            service.withIntent(intent).startCommand(0, startId);
        }
        for (Intent intent; (intent = shadowApp.getNextStoppedService()) != null; changed = true) {
            ComponentName component = resolve(intent);
            if (component != null) stop(serviceClass(component), "stopped");
        }
        // Iterates over a copy because stop removes entries from running.
        for (Map.Entry<Class<?>, ServiceController<? extends Service>> entry : new ArrayList<>(running.entrySet())) {
            Service service = entry.getValue().get();
            ShadowService shadow = shadowOf(service);
            Notification notification = shadow.getLastForegroundNotification();
            if (notification != null && notification != shownNotification.get(entry.getKey())) {
                shownNotification.put(entry.getKey(), notification);
                notes.add(entry.getKey().getSimpleName() + " in the foreground: \""
                        + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + "\" - \""
                        + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + "\" (channel "
                        + notification.getChannelId() + ")");
                changed = true;
            }
            if (!shadow.isStoppedBySelf()) continue;
            // stopSelf() leaves the ids at 0, while stopSelf(id) or stopSelfResult(id) records the
            // id; the larger of the two is taken.
            int id = Math.max(shadow.getStopSelfId(), shadow.getStopSelfResultId());
            // The shadow's fields are cleared, so the same request is not acted on again in the
            // next round.
            ReflectionHelpers.setField(shadow, "selfStopped", false);
            ReflectionHelpers.setField(shadow, "stopSelfId", 0);
            ReflectionHelpers.setField(shadow, "stopSelfResultId", 0);
            // A stale id leaves the service running; e.g. after starts 3 and 5, stopSelf(3) is
            // ignored, while stopSelf(5) or stopSelf() stops it.
            if (id == 0 || id == lastStartId.get(entry.getKey())) {
                stop(entry.getKey(), "stopped itself");
                changed = true;
            }
        }
        Object tunnel = ShadowVpnServiceBuilder.lastConfig;
        // Compared by identity, so each newly built config is noted once.
        if (tunnel != null && tunnel != shownTunnel) {
            shownTunnel = tunnel;
            notes.add("tunnel established: " + describeTunnel(tunnel));
            changed = true;
        }
        return changed;
    }

    private void stop(Class<?> type, String how) {
        ServiceController<? extends Service> service = running.remove(type);
        // An unknown or already stopped type notes nothing.
        if (service == null) return;
        service.destroy();
        notes.add(type.getSimpleName() + " " + how + " and destroyed");
    }

    /** Notes the screens the app opens; its own screens are run, and destroyed once they finish. */
    private boolean collectScreens() {
        boolean changed = false;
        for (ActivityController<? extends Activity> screen : new ArrayList<>(screens)) {
            // The app's finished screens are destroyed first, so their closing is noted before any
            // new starts.
            if (!screen.get().isFinishing()) continue;
            screen.pause().stop().destroy();
            screens.remove(screen);
            notes.add(screen.get().getClass().getSimpleName() + " finished");
            changed = true;
        }
        ShadowActivity shadow = shadowOf(activity());
        List<Intent> forResult = new ArrayList<>();
        for (ShadowActivity.IntentForResult started; (started = shadow.getNextStartedActivityForResult()) != null; changed = true) {
            // A plain startActivity passes a negative code; such starts are picked up from the
            // application's queue below.
            if (started.requestCode < 0) continue;
            startedForResult.put(started.requestCode, started.intent);
            forResult.add(started.intent);
            String screen = describe(started.intent);
            notes.add("screen opened for request " + started.requestCode + (screen.isEmpty() ? "" : ": " + screen));
        }
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; changed = true) {
            boolean known = false;
            // For-result starts appear in the application's queue too; filterEquals, which ignores
            // extras, drops the ones already noted.
            for (Intent intent : forResult) known |= intent.filterEquals(started);
            if (known) continue;
            notes.add("screen opened: " + describe(started));
            // Only the app's own components are built and run; other screens are only noted.
            if (started.getComponent() != null && app.getPackageName().equals(started.getComponent().getPackageName())) {
                screens.add(Robolectric.buildActivity(serviceOrScreen(started.getComponent()).asSubclass(Activity.class), started).setup());
            }
        }
        return changed;
    }

    /** A service intent names its component, or resolves by action and package through the manifest; null when nothing does. */
    private ComponentName resolve(Intent intent) {
        if (intent.getComponent() != null) return intent.getComponent();
        android.content.pm.ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        return info == null ? null : new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
    }

    private static Class<? extends Service> serviceClass(ComponentName component) {
        return serviceOrScreen(component).asSubclass(Service.class);
    }

    private static Class<?> serviceOrScreen(ComponentName component) {
        try {
            // A class missing from the classpath becomes an IllegalStateException.
            return Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String describe(Intent intent) {
        StringBuilder out = new StringBuilder();
        if (intent.getAction() != null) out.append(intent.getAction());
        if (intent.getData() != null) out.append(' ').append(intent.getData());
        if (intent.getComponent() != null) out.append(' ').append(intent.getComponent().flattenToShortString());
        // Parts are joined by spaces and absent ones left out; e.g. an intent with only a
        // component gives its short form.
        return out.toString().trim();
    }

    private static String describeTunnel(Object config) {
        StringBuilder out = new StringBuilder();
        for (String field : new String[] {"session", "mtu", "addresses", "routes", "dnsServers", "allowedApplications",
                "disallowedApplications", "proxyInfo"}) {
            // Each named field must exist on the config's class; null fields are left out.
            Object value = ReflectionHelpers.getField(config, field);
            if (value != null) out.append(field).append('=').append(value).append(' ');
        }
        return out.toString().trim();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see the interrupt.
            Thread.currentThread().interrupt();
        }
    }
}
