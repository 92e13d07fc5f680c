/*
 * Reports the device's power and background-restriction state as a map, and opens power-related
 * settings screens. openAppDetails and openOemPowerSettings both build an intent and pass it to
 * openSettings. openSettings first checks that some activity can handle the intent, so a missing
 * screen gives false rather than an exception.
 */
package app.power;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import java.util.HashMap;

/**
 * Power settings helpers, and the Xray stats counters: the ticks, and the last uplink and
 * downlink totals.
 */
public final class PowerSettings {
    /**
     * These counters are static, so there is one set per process; no method in this class touches
     * them.
     */
    public static long statsTicks;
    public static long lastUplink;
    public static long lastDownlink;

    /** Makers' power screens by kind, tried in order; the one installed opens. */
    private static final String[][] OEM_SCREENS = {
        {"autostart", "com.miui.securitycenter/com.miui.permcenter.autostart.AutoStartManagementActivity",
            "com.huawei.systemmanager/.startupmgr.ui.StartupNormalAppListActivity",
            "com.coloros.safecenter/.permission.startup.StartupAppListActivity",
            "com.vivo.permissionmanager/.activity.BgStartUpManagerActivity",
            "com.asus.mobilemanager/.autostart.AutoStartActivity"},
        {"battery", "com.miui.powerkeeper/.ui.HiddenAppsConfigActivity",
            "com.huawei.systemmanager/.power.ui.HwPowerManagerActivity",
            "com.samsung.android.lool/com.samsung.android.sm.ui.battery.BatteryActivity",
            "com.coloros.oppoguardelf/com.coloros.powermanager.fuelgaue.PowerUsageModelActivity",
            "com.iqoo.secure/.ui.phoneoptimize.BgStartUpManager"},
    };

    /**
     * Always holds manufacturer and sdk. The PowerManager keys appear only when that service is
     * available, and backgroundRestricted only on API 28 and up, so callers must treat each of
     * those keys as optional.
     */
    public static HashMap<String, Object> powerStatus(Context context) {
        HashMap<String, Object> status = new HashMap<>();
        status.put("manufacturer", Build.MANUFACTURER);
        status.put("sdk", Build.VERSION.SDK_INT);
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            status.put("ignoringBatteryOptimizations", pm.isIgnoringBatteryOptimizations(context.getPackageName()));
            status.put("powerSaveMode", pm.isPowerSaveMode());
            status.put("deviceIdleMode", pm.isDeviceIdleMode());
            status.put("interactive", pm.isInteractive());
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                status.put("backgroundRestricted", am.isBackgroundRestricted());
            }
            status.put("lowRamDevice", am.isLowRamDevice());
        }
        return status;
    }

    public static boolean openSettings(Context context, Activity activity, Intent intent) {
        try {
            // A null from resolveActivity means no installed activity handles the intent, so false
            // is returned before any launch is tried.
            if (context.getPackageManager().resolveActivity(intent, 0) == null) {
                return false;
            }
            if (activity != null) {
                activity.startActivity(intent);
            } else {
                // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
                // addFlags also changes the caller's intent object.
                context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
            return true;
        } catch (Exception ex) {
            Log.w("PowerSettings", "설정 화면 열기 실패(" + intent + "): " + ex);
            return false;
        }
    }

    public static boolean openAppDetails(Context context, Activity activity) {
        // The package: URI selects this app's own details page.
        return openSettings(context, activity, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + context.getPackageName())));
    }

    /**
     * Only rows whose first element equals kind are scanned. Their components are tried in array
     * order, and the first one that opens wins. Example: kind battery tries five screens in turn,
     * while an unknown kind, or a device with none of them installed, returns false.
     */
    public static boolean openOemPowerSettings(Context context, Activity activity, String kind) {
        for (String[] screens : OEM_SCREENS) {
            if (!screens[0].equals(kind)) continue;
            for (int i = 1; i < screens.length; i++) {
                // unflattenFromString expands a leading dot in the class part with the package
                // name, so pkg/.Cls means pkg/pkg.Cls.
                Intent intent = new Intent().setComponent(ComponentName.unflattenFromString(screens[i]));
                if (openSettings(context, activity, intent)) return true;
            }
        }
        return false;
    }
}
