package H;

import android.view.WindowInsets;

public class b0_2 extends a0_2 {
    @Override
    public v0_2 b() {
        return new v0_2(new WindowInsets.Builder().build());
    }
}
