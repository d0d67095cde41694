package com.daltero.smoke.cigarette;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
