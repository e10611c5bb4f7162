package com.eltavia.kgoal;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
