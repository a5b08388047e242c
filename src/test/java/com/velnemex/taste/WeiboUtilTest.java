/*
 * Tests the Sina Weibo helpers against the stub server: signing in and then fetching friends, the
 * cancel and error paths of WeiboAuthUtil, a rejected status update, and posting from the share
 * dialog. Each test gets a fresh plain Activity, a Received handler and a WeiboUtil bound to both.
 * Results are read as handler messages fetched by their what value within a timeout.
 */
package com.velnemex.taste;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Message;
import android.widget.EditText;

import com.velnemex.taste.listener.WeiboAuthUtil;
import com.velnemex.taste.util.WeiboUtil;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.entity.User;
import com.weibo.sdk.android.keep.SinaKeeper;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import run.Screens;
import stubserver.WeiboCalls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WeiboUtilTest extends AppTestBase {

	private Activity screen;
	private Received handler;
	private WeiboUtil util;

	@Before
	public void screen() {
		screen = Robolectric.buildActivity(Activity.class).setup().get();
		handler = new Received();
		util = new WeiboUtil(screen, handler);
	}

	private void signedIn() {
		// Keeps a token and stores the uid in preferences, so the helpers act for a signed-in user
		// without the sign-in flow.
		SinaKeeper.getInstance(app).keepAccessToken(new Oauth2AccessToken("1900000001_0a1b", "3600"));
		prefs().putLong("uid", 1900000001L);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void signInKeepsTheTokenAndTheFriendsListFollows() throws Exception {
		util.weiboOAuth(7, 0, null, null);
		// The first call signs in; its message carries the caller's 7 in arg1 and the signed-in
		// uid as obj.
		Message done = handler.await(9, 5000);
		assertEquals(7, done.arg1);
		assertEquals(1900000001L, done.obj);
		assertEquals(1900000001L, prefs().getPref().getLong("uid", 0));
		assertTrue(SinaKeeper.getInstance(app).readAccessToken().isSessionValid());
		// With the token now kept, the same call ends in message 51 carrying the friends list.
		util.weiboOAuth(7, 0, null, null);
		List<User> friends = (List<User>) handler.await(51, 5000).obj;
		assertEquals(4, friends.size());
		assertEquals("胡同里的吃货", friends.get(0).getScreen_name());
		assertEquals("北京 西城区", friends.get(0).getLocation());
	}

	@Test
	public void aCancelledOrFailedSignInGoesBackAndAWeiboErrorIsShown() throws Exception {
		WeiboAuthUtil auth = new WeiboAuthUtil(screen, handler, 7);
		auth.onCancel();
		assertTrue(handler.await(49, 1000) != null);
		// Cleared so the second await cannot match the message the cancel left.
		handler.messages.clear();
		auth.onError(new WeiboDialogError("{\"error\":\"access_denied\"}"));
		assertTrue(handler.await(49, 1000) != null);
		assertEquals("access_denied", ShadowToast.getTextOfLatestToast());
		assertNull(SinaKeeper.getInstance(app).readAccessToken().getToken());
		signedIn();
		// A blank status fails at the stub, and its error text reaches a toast; String.valueOf
		// turns a missing toast into "null" so startsWith cannot throw, and no message 6 may
		// arrive within 500 ms.
		util.update(6, " ", null);
		assertTrue(Screens.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("miss required parameter (status)"), 5000));
		assertNull(handler.await(6, 500));
	}

	@Test
	public void theShareDialogPostsItsEditedText() throws Exception {
		signedIn();
		// held counts the statuses the stub had before, so the one this dialog posts is at index
		// held.
		int held = WeiboCalls.statuses().size();
		util.weiboShareDialog(5, 0L, "推荐一家川菜馆", null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("推荐一家川菜馆，麻婆豆腐很好吃");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Screens.waitFor(() -> WeiboCalls.statuses().size() > held, 5000));
		assertEquals("推荐一家川菜馆，麻婆豆腐很好吃", WeiboCalls.statuses().get(held).getString("text"));
	}
}
