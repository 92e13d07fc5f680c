/*
 * Leases a duplicate of the current TUN descriptor as a raw fd number that a child process can
 * inherit. Each lease is tied to a generation counter that advances on every tunnel open and
 * close. leaseTunFd verifies the copy through /proc, records it and posts releaseTimeoutTask to
 * run after 10 seconds. returnLease closes a matching lease, reports whether that same tunnel is
 * still up, and may remember the caller's pid. The next tunnel open or close signals that pid, but
 * only after /proc shows it is still a libmihomo process. The instance methods are synchronized,
 * while all the state is static.
 */
package app.vpn3;


import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.system.Os;
import android.system.OsConstants;
import android.util.Log;

import app.vpn2.VpnTask;

import kotlin.collections.MapsKt;

import java.io.FileInputStream;
import java.util.Map;

import kotlin.Pair;

/**
 * Mihomo TUN file descriptor leasing.
 */
public final class TunFdLease {
    public static final TunFdLease INSTANCE = new TunFdLease();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Owns the leased copy; leasedFdNumber and leasedGeneration describe it and return to -1 on
     * release.
     */
    public static ParcelFileDescriptor leasedFd;
    public static int leasedFdNumber = -1;
    public static int leasedGeneration = -1;
    /**
     * A gen equal to this is treated as a lease returned after it was already closed; -1 means
     * none.
     */
    public static int closedGeneration = -1;
    public static int generation;
    public static ParcelFileDescriptor tunDescriptor;
    /**
     * Pid handed back with a live lease; the next tunnel open or close consumes it.
     */
    public static Integer pendingPid;
    public static final VpnTask releaseTimeoutTask = new VpnTask(2);

    public final synchronized Map leaseTunFd() {
        Integer dup;
        // Only one lease is kept, so an unreturned previous lease is closed first.
        if (leasedFd != null) {
            Log.w("TunFdLease", "⚠️ 앞 임대(fd=" + leasedFdNumber + " gen=" + leasedGeneration + ")가 반환되기 전에 새 임대 요청 → 앞 것을 닫음");
            releaseLeasedFd();
        }
        closedGeneration = -1;
        ParcelFileDescriptor tun = tunDescriptor;
        if (tun == null) {
            Log.w("TunFdLease", "⚠️ TUN fd 임대 요청인데 살아 있는 터널이 없음");
            return MapsKt.mapOf(new Pair("error", "no_tunnel"), new Pair("detail", "VpnService 터널 없음"));
        }
        try {
            // detachFd hands over the raw number, so the temporary wrapper no longer owns or
            // closes it.
            dup = ParcelFileDescriptor.dup(tun.getFileDescriptor()).detachFd();
        } catch (Exception e) {
            String detail = "dup: " + e;
            Log.e("TunFdLease", "⚠️ TUN fd 복사 실패: " + detail);
            return MapsKt.mapOf(new Pair("error", "dup_failed"), new Pair("detail", detail));
        }
        int fd = dup;
        // dup2 onto the copy clears its close-on-exec flag so a child process can inherit it
        try {
            Os.dup2(tun.getFileDescriptor(), fd);
        } catch (Exception e) {
            // Re-wrapped only so the orphaned raw fd gets closed.
            ParcelFileDescriptor df = ParcelFileDescriptor.adoptFd(fd);
            closeQuietly(df);
            String detail = "dup2(" + fd + "): " + e;
            Log.e("TunFdLease", "⚠️ TUN fd 복사 실패: " + detail);
            return MapsKt.mapOf(new Pair("error", "dup_failed"), new Pair("detail", detail));
        }
        // From here leased owns fd, and every later failure path closes it.
        ParcelFileDescriptor leased = ParcelFileDescriptor.adoptFd(fd);
        String reason = null;
        String tunName = null;
        try {
            tunName = Os.readlink("/proc/self/fd/" + fd);
        } catch (Exception ignored) {
        }
        Long flags = readFdFlags(fd);
        // The first failing check wins: unreadable link, a link target without "tun", unreadable
        // flags, then close-on-exec still set. For example, octal flags 02000002 (0x80002) are
        // rejected, while 02 passes.
        if (tunName == null) {
            reason = "readlink(/proc/self/fd/" + fd + ") 실패";
        } else if (!tunName.contains("tun")) {
            reason = "fd=" + fd + " 이 tun 이 아님(" + tunName + ")";
        } else if (flags == null) {
            reason = "/proc/self/fdinfo/" + fd + " 의 flags 를 못 읽음";
        } else {
            // 0x80000 is O_CLOEXEC
            if ((flags & 0x80000L) != 0L) {
                String octal = Long.toString(flags, 8);
                reason = "fd=" + fd + " 에 O_CLOEXEC 가 남아 있음(flags=0" + octal + ")";
            }
        }
        if (reason != null) {
            closeQuietly(leased);
            Log.w("TunFdLease", "⚠️ fd 검증 실패: " + reason);
            return MapsKt.mapOf(new Pair("error", "verify"), new Pair("detail", reason));
        }
        leasedFd = leased;
        leasedFdNumber = fd;
        leasedGeneration = generation;
        Handler h = mainHandler;
        VpnTask timeoutRunnable = releaseTimeoutTask;
        // Removing first restarts the 10-second delay from this lease rather than an earlier one.
        h.removeCallbacks(timeoutRunnable);
        h.postDelayed(timeoutRunnable, 10000L);
        int gen = generation;
        String flagsStr = Long.toString(flags, 8);
        Log.i("TunFdLease", "TUN fd 임대: fd=" + fd + " gen=" + gen + " (" + tunName + ", flags=0" + flagsStr + ")");
        // A success map carries fd and gen, and failures carry error and detail, so callers can
        // tell them apart by key.
        return MapsKt.mapOf(new Pair("fd", Integer.valueOf(fd)), new Pair("gen", Integer.valueOf(generation)));
    }

    public final synchronized void onTunEstablished(ParcelFileDescriptor parcelFileDescriptor) {
        // Any outstanding lease now holds a stale gen, so returnLease reports it not alive.
        generation++;
        tunDescriptor = parcelFileDescriptor;
        Log.i("TunFdLease", "터널 세움: gen=" + generation);
        // A pid still pending held the previous tunnel; it gets SIGKILL at once rather than the
        // SIGTERM used on close.
        Integer mihomoPid = pendingPid;
        if (mihomoPid != null) {
            int pid = mihomoPid;
            pendingPid = null;
            Log.w("TunFdLease", "⚠️ 터널을 다시 세움 → 옛 터널의 mihomo(pid=" + pid + ") SIGKILL");
            signalMihomo(pid, OsConstants.SIGKILL);
        }
    }

    /** Reads the octal "flags:" value from /proc/self/fdinfo for the given fd. */
    public static Long readFdFlags(int fd) {
        try {
            FileInputStream stream = new FileInputStream("/proc/self/fdinfo/" + fd);
            byte[] bytes;
            try {
                // On a read error the stream is closed with that error attached, then rethrown
                // into the outer catch, which returns null.
                bytes = kotlin.io.ByteStreamsKt.readBytes(stream);
            } catch (Throwable t) {
                kotlin.io.CloseableKt.closeFinally(stream, t);
                throw t;
            }
            stream.close();
            String text = new String(bytes, kotlin.text.Charsets.UTF_8);
            java.util.Iterator<String> lines = kotlin.text.StringsKt.lineSequence(text).iterator();
            String flagsLine = null;
            while (lines.hasNext()) {
                String line = lines.next();
                // Only the first line starting with flags: is used. The text after the colon is
                // trimmed and parsed as base 8, and any parse error also yields null.
                if (line.startsWith("flags:")) {
                    flagsLine = line;
                    break;
                }
            }
            if (flagsLine != null) {
                String value = flagsLine.substring(flagsLine.indexOf(':') + 1).trim();
                if (value != null) {
                    return Long.parseLong(value, 8);
                }
            }
            return null;
        } catch (Exception ignored) {
            return null;
        }
    }

    public static boolean isMihomoProcess(int pid) {
        // Pids 0 and 1, negative pids and this app's own pid are refused without reading /proc.
        if (pid <= 1 || pid == android.os.Process.myPid()) {
            return false;
        }
        try {
            FileInputStream stream = new FileInputStream("/proc/" + pid + "/cmdline");
            byte[] bytes;
            try {
                bytes = kotlin.io.ByteStreamsKt.readBytes(stream);
            } catch (Throwable t) {
                kotlin.io.CloseableKt.closeFinally(stream, t);
                throw t;
            }
            stream.close();
            // cmdline separates arguments with NUL bytes, but a substring search still finds
            // libmihomo in any argument.
            return new String(bytes, kotlin.text.Charsets.UTF_8).contains("libmihomo");
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Returns true only if the pid still looks like libmihomo and kill succeeded, so a pid reused
     * by an unrelated process is left alone.
     */
    public static boolean signalMihomo(int pid, int sig) {
        if (!isMihomoProcess(pid)) {
            Log.w("TunFdLease", "pid=" + pid + " 는 mihomo 가 아님(이미 끝남?) → 신호(" + sig + ") 안 보냄");
            return false;
        }
        try {
            Os.kill(pid, sig);
            return true;
        } catch (Exception e) {
            Log.w("TunFdLease", "kill(pid=" + pid + ", sig=" + sig + ") 실패: " + e);
            return false;
        }
    }

    /**
     * gen is the one from leaseTunFd. Null releases any lease, while a stale gen leaves the
     * current lease open.
     */
    public final synchronized Map returnLease(Integer gen, Integer pid) {
        boolean alive;
        String state;
        if (leasedFd != null) {
            if (gen != null) {
                if (gen == leasedGeneration) {
                    releaseLeasedFd();
                }
            } else {
                releaseLeasedFd();
            }
        }
        // For example, a lease taken at gen 3 and returned with gen 3 while closedGeneration is 3
        // reports alive false. The reset means a second return with 3 is not flagged again.
        boolean returnedAfterTimeout = gen != null && gen == closedGeneration;
        if (returnedAfterTimeout) {
            Log.w("TunFdLease", "⚠️ 임대가 10초 타이머로 이미 닫힌 뒤 반환됨(gen=" + gen + ") → mihomo 가 다른 파일을 받았을 수 있어 tunnelAlive=false");
            closedGeneration = -1;
        }
        // Alive only when gen is the current generation, a tunnel is open and the lease did not
        // time out.
        if (!returnedAfterTimeout && gen != null && tunDescriptor != null && gen == generation) {
            alive = true;
        } else {
            alive = false;
        }
        // A pid is kept only for a live tunnel and only if positive; otherwise any earlier
        // pendingPid stays.
        if (alive && pid != null && pid > 0) {
            pendingPid = pid;
        }
        if (alive) {
            state = "살아 있음";
        } else {
            state = "닫힘";
        }
        Log.i("TunFdLease", "TUN fd 임대 반환(pid=" + pid + ", 터널 " + state + ")");
        return MapsKt.mapOf(new Pair("tunnelAlive", Boolean.valueOf(alive)));
    }

    public final synchronized void onTunClosed(String reason) {
        boolean previousWasAlive;
        previousWasAlive = tunDescriptor != null;
        tunDescriptor = null;
        // Advances even when no tunnel was open, so leases from before never match again.
        generation++;
        if (previousWasAlive) {
            Log.i("TunFdLease", "터널 닫힘(" + reason + "): gen=" + generation);
        }
        Integer mihomoPid = pendingPid;
        if (mihomoPid != null) {
            int pid = mihomoPid;
            pendingPid = null;
            // If the app closed the tunnel itself (reason "app"), the pid is dropped unsignalled.
            // Otherwise SIGTERM is sent, and only a delivered signal schedules MihomoKillTask 2
            // seconds later.
            if (!reason.equals("app") && signalMihomo(pid, OsConstants.SIGTERM)) {
                Log.w("TunFdLease", "TUN 닫힘(" + reason + ") → mihomo(pid=" + pid + ") SIGTERM");
                mainHandler.postDelayed(new MihomoKillTask(pid, reason), 2000L);
            }
        }
    }

    /**
     * Close failures are logged, never thrown, so callers on error paths still return their error
     * map.
     */
    public static void closeQuietly(ParcelFileDescriptor pfd) {
        try {
            pfd.close();
        } catch (Exception e) {
            Log.w("TunFdLease", "임대 fd 닫기 실패: " + e);
        }
    }

    public static void releaseLeasedFd() {
        Handler h = mainHandler;
        VpnTask timeoutRunnable = releaseTimeoutTask;
        // Cancelled before the null check, so a call with no lease still removes a pending
        // timeout.
        h.removeCallbacks(timeoutRunnable);
        ParcelFileDescriptor leased = leasedFd;
        if (leased == null) {
            return;
        }
        leasedFd = null;
        leasedFdNumber = -1;
        leasedGeneration = -1;
        closeQuietly(leased);
    }
}
