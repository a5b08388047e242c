/*
 * Shadows for what Robolectric, the app's host here, can't do by itself: they let TabHost and
 * LocalActivityManager start a tab's activity on SDK 35. Given to the start and the tests with
 * @Config(shadows = ...); never part of the app.
 */
package run;

import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

public final class HostShadows {

	private HostShadows() {
	}

	/** Replaces Robolectric's ShadowTabHost, which records a tab's intent and starts nothing. */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	/** Replaces Robolectric's ShadowTabSpec, so the real TabSpec code runs. */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/** The SDK sandbox check asks a package manager service that the host doesn't have. */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSdkSandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}
}
