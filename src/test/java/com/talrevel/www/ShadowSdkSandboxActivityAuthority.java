/*
 * Robolectric shadow for the hidden SdkSandboxActivityAuthority class (isInAndroidSdk = false
 * marks it as outside the public SDK), whose isSdkSandboxActivityIntent ignores both arguments and
 * always answers false in any test that applies it.
 */
package com.talrevel.www;

import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Under Robolectric the real check needs a system context that is not there, so
 * LocalActivityManager.startActivity (TemaiActivity's tabs) fails; on a device no tab intent is a
 * sandbox one.
 */
@Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {

	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		return false;
	}
}
