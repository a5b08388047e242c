/*
 * Shadows for what Robolectric, the app's host here, can't do by itself: they let TabHost and
 * LocalActivityManager start a tab's activity on SDK 35, and an activity reach its parent and focus.
 * Given to the start and the tests with @Config(shadows = ...); never part of the app.
 */
package run;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

public final class HostShadows {

	/**
	 * Holder of shadow classes only; never instantiated.
	 */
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
	 * Robolectric's ShadowActivity answers getParent() and getCurrentFocus() from fields of its own,
	 * which the LocalActivityManager of a tab host and a view taking the focus never set; this one
	 * answers the parent that was attached and the view that has the focus.
	 */
	@Implements(Activity.class)
	public static class RealActivity extends ShadowActivity {
		@RealObject
		private Activity real;

		@Override
		@Implementation
		protected Activity getParent() {
			// Robolectric's own field wins when it is set. Otherwise the framework's mParent,
			// which the real attach fills, is used.
			Activity parent = super.getParent();
			return parent != null ? parent : ReflectionHelpers.getField(real, "mParent");
		}

		@Override
		@Implementation
		protected View getCurrentFocus() {
			View focus = super.getCurrentFocus();
			// Without a window, the shadow's answer, possibly null, stands.
			return focus != null || real.getWindow() == null ? focus : real.getWindow().getCurrentFocus();
		}
	}

	/** The SDK sandbox check asks a package manager service that the host doesn't have. */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSdkSandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			// Always false, so the missing package manager service is never asked.
			return false;
		}
	}
}
