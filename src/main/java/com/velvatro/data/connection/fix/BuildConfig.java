package com.velvatro.data.connection.fix;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
