package config;

/**
 * Says whether this is the store build: it picks the real ad unit ids over the tester ones, the
 * remote config fetch interval and the debug-only consent reset. Set RELEASE for the store build.
 */
public final class ReleaseBuildCheck {

    private static final boolean RELEASE = false;

    public static boolean isRelease() {
        return RELEASE;
    }
}
