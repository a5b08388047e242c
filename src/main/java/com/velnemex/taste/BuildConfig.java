package com.velnemex.taste;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
