package com.renbevex.shootbubbles;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
