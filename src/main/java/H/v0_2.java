package H;

import android.view.WindowInsets;

public final class v0_2 {
    public final WindowInsets a;

    public v0_2(WindowInsets a) {
        this.a = a;
    }
}
