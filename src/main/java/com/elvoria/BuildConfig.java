package com.elvoria;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
