package solnotra.ui.os.windows;

import javax.swing.JWindow;

/**
 * Windows 11 window effects (the Mica backdrop, dark title bars and rounded corners that the
 * Desktop Window Manager draws). They need a native bridge to the DWM API, which this build does
 * not carry, so {@link #nativeEffectsAvailable()} is false; every caller checks it first and then
 * draws its own corners and backgrounds instead.
 */
public class WindowsEffects {

    private WindowsEffects() {
    }

    /**
     * Whether the native effects can be applied in this process: never in this build.
     */
    public static boolean nativeEffectsAvailable() {
        return false;
    }

    /**
     * Applies the DWM backdrop of the given mode. Without the native bridge there is nothing to
     * apply, so the window keeps the look its caller painted.
     */
    public static void applyModernWindowsEffects(JWindow window, boolean darkMode) {
    }

    /**
     * Sets the DWM corner preference (3 means small rounded corners). Without the native bridge
     * the window keeps its own corners.
     */
    public static void setCornerPreference(JWindow window, int preference) {
    }
}
