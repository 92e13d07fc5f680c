// Host stand-in: Robolectric's ParcelFileDescriptor, where dup(FileDescriptor) runs Android's own
// code (fcntl F_DUPFD_CLOEXEC through libcore) so that a duplicate is the same open file, and
// detachFd and close act on the real descriptor of one made by dup or adoptFd (Robolectric's
// JDK lacks FileDescriptor's owner tag, and its close leaves such descriptors open). A detached
// descriptor is no longer the wrapper's to close, so its close guard is let go, as on a device.
package host;

import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(ParcelFileDescriptor.class)
public class ShadowHostParcelFileDescriptor extends ShadowParcelFileDescriptor {
    @RealObject private ParcelFileDescriptor real;

    @Implementation
    protected static ParcelFileDescriptor dup(FileDescriptor orig) {
        return Shadow.directlyOn(ParcelFileDescriptor.class, "dup", ClassParameter.from(FileDescriptor.class, orig));
    }

    @Implementation
    protected int detachFd() throws ReflectiveOperationException {
        FileDescriptor fd = ReflectionHelpers.getField(real, "mFd");
        int number = ShadowHostLinux.number(fd);
        ShadowHostLinux.withNumber(fd, -1);
        ReflectionHelpers.setField(real, "mClosed", true);
        ReflectionHelpers.<android.util.CloseGuard>getField(real, "mGuard").close();
        return number;
    }

    @Override
    @Implementation
    protected void close() throws IOException {
        FileDescriptor fd = ReflectionHelpers.getField(real, "mFd");
        boolean open = !ReflectionHelpers.<Boolean>getField(this, "closed");
        int number;
        try {
            number = open ? ShadowHostLinux.number(real.getFileDescriptor()) : -1;
            if (ReflectionHelpers.getField(this, "file") == null) ShadowHostLinux.closeReal(fd);
        } catch (Exception e) {
            throw new IOException(e);
        }
        super.close();
        if (open) ShadowVpnServiceBuilder.closed(number);
    }
}
