package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric's kit initialiser (not served by any registry): it only accepts the kits.
 */
public final class Fabric {
    private Fabric() {}

    public static void with(Context context, Object... kits) {
    }
}
