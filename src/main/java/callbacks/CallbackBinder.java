package callbacks;

import android.os.Binder;

public class CallbackBinder extends Binder {
}
