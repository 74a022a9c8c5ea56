package com.avos.mixbit;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
