package com.syvotro.skyantivirusfree;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
