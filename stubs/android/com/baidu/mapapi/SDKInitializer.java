/*
 * Stand-in for Baidu's map SDK, which no public registry serves; the map renderer is not rebuilt,
 * so there is nothing to initialize.
 */
package com.baidu.mapapi;

import android.content.Context;

/**
 * initialize does nothing here, unlike the Baidu SDK, which sets up its map engine.
 */
public class SDKInitializer {

	public static void initialize(Context context) {
	}
}
