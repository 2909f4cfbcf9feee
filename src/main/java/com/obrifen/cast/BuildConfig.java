package com.obrifen.cast;

/** Build configuration constants. */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.obrifen.ircmedia";
    public static final String BUILD_TYPE      = "release";
    public static final boolean DEBUG          = false;

    public static final String VERSION_NAME    = "1.8.36";
    public static final int    VERSION_CODE_NUM = 36;
    public static final int    VERSION_CODE       = 53;
}
