package com.talrevel.www;

public final class BuildConfig {
	public static final boolean DEBUG = true;
}
