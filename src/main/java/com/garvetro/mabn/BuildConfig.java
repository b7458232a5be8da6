package com.garvetro.mabn;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
