/*
 * A Robolectric shadow that answers every SDK-sandbox check with false, so that tab activities
 * started inside the main screen take the ordinary launch path.
 */
package com.obvonix.xiaoyuantong.shadow;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Fills a gap of the host, Robolectric: the main screen starts its tabs' activities inside itself
 * (LocalActivityManager), and Android 15's launch path asks the package manager whether an intent
 * belongs to the SDK sandbox, a question Robolectric's package manager does not answer. No intent
 * of this app does.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {

	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		// Every intent is reported as not a sandbox activity, whatever the context.
		return false;
	}
}
