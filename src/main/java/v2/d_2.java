package v2;

import android.os.IInterface;

public interface d_2 extends IInterface {
}
