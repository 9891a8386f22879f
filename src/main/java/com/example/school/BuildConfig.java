package com.example.school;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
