package com.DorviVia.GlowDraw;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
