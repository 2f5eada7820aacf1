package android.app.wallpaper;

/**
 * Test-only: Robolectric 4.18.1's ShadowWallpaperManager names this Android 16 class in its
 * members, and the sdk 35 android-all that the tests run on has no such class, so any use of
 * WallpaperManager (LockScreenActivity reads the wallpaper) failed with NoClassDefFoundError.
 */
public final class WallpaperDescription {
    private WallpaperDescription() {
    }
}
