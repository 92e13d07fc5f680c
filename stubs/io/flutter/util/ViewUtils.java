// Stand-in for Flutter's ViewUtils view visitor type.
package io.flutter.util;

import android.view.View;

public final class ViewUtils {
    public interface ViewVisitor {
        boolean run(View view);
    }
}
