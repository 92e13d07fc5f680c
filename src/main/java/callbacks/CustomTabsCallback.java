package callbacks;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/** The app's end of a custom-tabs session: the browser calls back through this binder. */
public class CustomTabsCallback extends Binder implements IInterface {
    public static final String DESCRIPTOR = "android.support.customtabs.ICustomTabsCallback";

    public CustomTabsCallback() {
        attachInterface(this, DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
