// Test-scope stand-in for the device's wallpaper service: Robolectric's own WallpaperManager shadow
// cannot load at sdk 35. It keeps the resource last set, and can be told that wallpapers are not
// supported or that setting one fails. Registered for every run in robolectric.properties.
package com.prilelia.manjunathachants.shadows;

import android.app.WallpaperManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;

@Implements(WallpaperManager.class)
public class WallpaperManagerShadow {
    public static boolean supported = true;
    public static IOException failure;
    public static int wallpaperResource;

    /** Robolectric resets only its own shadows: a test that changes these calls this first. */
    public static void reset() {
        supported = true;
        failure = null;
        wallpaperResource = 0;
    }

    @Implementation
    protected boolean isWallpaperSupported() {
        return supported;
    }

    @Implementation
    protected int setResource(int resid, int which) throws IOException {
        if (failure != null) {
            throw failure;
        }
        wallpaperResource = resid;
        return 1; // the id of the one wallpaper kept
    }
}
