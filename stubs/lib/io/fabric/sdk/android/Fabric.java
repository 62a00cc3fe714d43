/*
 * Stand-in for Fabric's SDK loader (io.fabric.sdk.android), which no registry serves. It keeps
 * the kits the app starts; no crash report leaves the device.
 */
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Fabric {
    private static final List<Object> kits = new ArrayList<>();

    public static synchronized void with(Context context, Object... started) {
        for (Object kit : started) {
            if (!kits.contains(kit)) kits.add(kit);
        }
    }

    public static synchronized List<Object> getKits() {
        return Collections.unmodifiableList(kits);
    }
}
