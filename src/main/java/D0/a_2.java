package D0;

import android.app.Activity;
import android.view.WindowManager;
import H.v0_2;

public final class a_2 {
    public static final a_2 a = new a_2();

    public v0_2 a(Activity activity) {
        return new v0_2(activity.getSystemService(WindowManager.class).getCurrentWindowMetrics().getWindowInsets());
    }
}
