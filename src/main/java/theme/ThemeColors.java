/*
 * Holds the app's primary colour as an ARGB int in a static field that code may reassign at
 * runtime.
 */
package theme;

/**
 * The app's theme colours.
 */
public final class ThemeColors {
    public static int primary = 0xFF1E88E5;

    private ThemeColors() {
    }
}
