// Host stand-in for the device kernel behind android.system.Os: Robolectric's Linux, plus dup2,
// F_DUPFD, readlink and kill, which it leaves as no-ops, done on this machine's real descriptors,
// /proc and processes. Copies of a tunnel descriptor are told to the TUN stand-in (ShadowVpnServiceBuilder).
package host;

import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

/**
 * Runs its overrides on this machine's real descriptors, links and processes. It reaches them
 * through JDK internals, which are opened by reflection.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ShadowHostLinux extends ShadowLinux {
    /**
     * Calls a static method by reflection. An exception thrown inside the target becomes an
     * ErrnoException with EBADF that keeps the cause, while lookup failures propagate unchanged.
     */
    private static Object jdk(String type, String name, Class<?>[] types, Object... args) throws Exception {
        Method method = Class.forName(type).getDeclaredMethod(name, types);
        method.setAccessible(true);
        try {
            return method.invoke(null, args);
        } catch (InvocationTargetException e) {
            throw new ErrnoException(name, OsConstants.EBADF, e.getCause());
        }
    }

    /**
     * FileDescriptor's private int field holds the numeric descriptor. It is looked up and made
     * accessible on every call.
     */
    private static Field fdField() throws NoSuchFieldException {
        Field field = FileDescriptor.class.getDeclaredField("fd");
        field.setAccessible(true);
        return field;
    }

    static int number(FileDescriptor fd) throws ReflectiveOperationException {
        return fdField().getInt(fd);
    }

    static FileDescriptor withNumber(FileDescriptor fd, int number) throws ReflectiveOperationException {
        fdField().setInt(fd, number);
        return fd;
    }

    /** Closes the real descriptor once; the object is left invalid. */
    static void closeReal(FileDescriptor fd) throws Exception {
        int number = number(fd);
        if (number < 0) return;
        // Marking the object -1 before closing makes a second call stop at the check above instead
        // of closing the number again.
        withNumber(fd, -1);
        jdk("sun.nio.fs.UnixNativeDispatcher", "close", new Class<?>[] {int.class}, number);
    }

    @Implementation
    protected FileDescriptor dup2(FileDescriptor oldFd, int newFd) throws Exception {
        // A fresh FileDescriptor carries newFd so that dup0 can copy oldFd onto that exact number.
        FileDescriptor target = withNumber(new FileDescriptor(), newFd);
        jdk("sun.nio.ch.FileDispatcherImpl", "dup0", new Class<?>[] {FileDescriptor.class, FileDescriptor.class}, oldFd, target);
        // Both numbers are passed on so a copy of a tunnel descriptor is tracked like the
        // original.
        ShadowVpnServiceBuilder.duplicated(number(oldFd), newFd);
        return target;
    }

    /** F_DUPFD and F_DUPFD_CLOEXEC give the lowest free number; the host JVM sets no CLOEXEC. */
    @Implementation
    protected int fcntlInt(FileDescriptor fd, int cmd, int arg) throws Exception {
        // Only the two duplication commands are handled; every other fcntl command fails with
        // EINVAL.
        if (cmd != OsConstants.F_DUPFD && cmd != OsConstants.F_DUPFD_CLOEXEC) throw new ErrnoException("fcntl", OsConstants.EINVAL);
        int original = number(fd);
        // dup picks the lowest free number, which matches what F_DUPFD gives when arg is zero; arg
        // itself is not used.
        int copy = (Integer) jdk("sun.nio.fs.UnixNativeDispatcher", "dup", new Class<?>[] {int.class}, original);
        ShadowVpnServiceBuilder.duplicated(original, copy);
        return copy;
    }

    @Implementation
    protected String readlink(String path) throws ErrnoException {
        try {
            return Files.readSymbolicLink(Paths.get(path)).toString();
        } catch (Exception e) {
            // Any failure, such as a path that is not a link, is reported as ENOENT.
            throw new ErrnoException("readlink", OsConstants.ENOENT, e);
        }
    }

    @Implementation
    protected void kill(int pid, int signal) throws ErrnoException {
        // A pid with no live process gives ESRCH.
        ProcessHandle process = ProcessHandle.of(pid).orElseThrow(() -> new ErrnoException("kill", OsConstants.ESRCH));
        // SIGKILL forces termination and SIGTERM asks for a normal one; any other signal fails
        // with EINVAL.
        if (signal == OsConstants.SIGKILL) process.destroyForcibly();
        else if (signal == OsConstants.SIGTERM) process.destroy();
        else throw new ErrnoException("kill", OsConstants.EINVAL);
    }
}
