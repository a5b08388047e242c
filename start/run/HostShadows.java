/*
 * Shadows for what Robolectric, the app's host here, can't do by itself: they let TabHost and
 * LocalActivityManager start a tab's activity on SDK 35, and a tab's activity reach its parent.
 * Given to the start and the tests with @Config(shadows = ...); never part of the app.
 */
package run;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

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

	/**
	 * Robolectric's ShadowActivity answers getParent() from a field of its own, which the
	 * LocalActivityManager of a tab host never sets; this one answers the parent that it attached.
	 */
	@Implements(Activity.class)
	public static class RealParentActivity extends ShadowActivity {
		@RealObject
		private Activity real;

		@Override
		@Implementation
		protected Activity getParent() {
			Activity parent = super.getParent();
			return parent != null ? parent : ReflectionHelpers.getField(real, "mParent");
		}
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
