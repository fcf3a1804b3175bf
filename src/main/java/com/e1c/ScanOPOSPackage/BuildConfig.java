package com.e1c.ScanOPOSPackage;

public final class BuildConfig
{
    public static final boolean DEBUG = true;
}
