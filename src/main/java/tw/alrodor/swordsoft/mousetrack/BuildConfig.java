package tw.alrodor.swordsoft.mousetrack;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
