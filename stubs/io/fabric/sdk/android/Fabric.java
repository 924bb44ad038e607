// Stand-in for Fabric's crash-reporting SDK (io.fabric.sdk.android), a service that is not rebuilt here: it does nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static Fabric with(Context context, Object... kits) {
        return new Fabric();
    }
}
