package air.megodoo;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
