/*
 * Walks the Weibo share flow through its screens under Robolectric. ShareActivity builds the text
 * from friends, a rating, a location and a photo and posts it; ShareListActivity shows the
 * signed-in user's saved shares; ShareShopListActivity and ShareShopKeywordListActivity pick the
 * shop to share. Posts are checked through WeiboCalls, which holds each status sent, and saved
 * shares are read back through DBUtil. Loading and posting do not finish within the click, so
 * results are polled with Screens.waitFor up to a timeout. The helpers write prefs that a screen
 * reads when it starts, so they must run before it opens.
 */
package com.velnemex.taste;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.velnemex.taste.db.DBUtil;
import com.velnemex.taste.entity.Share;
import com.velnemex.taste.entity.Shop;
import com.velnemex.taste.listener.WeiboAuthUtil;
import com.weibo.sdk.android.keep.SinaKeeper;

import java.io.FileOutputStream;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import run.Screens;
import stubserver.WeiboCalls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShareTest extends AppTestBase {

	/**
	 * Weibo uid that sign-in is expected to store in prefs, and under which shares are saved and
	 * listed.
	 */
	private static final long UID = 1900000001L;

	/** A user who has chosen Beijing and was located there, as the tabs leave it. */
	private void located() {
		cityChosen();
		// The current city and the coordinates are stored as the located position, with lat and
		// lng written as strings.
		prefs().putInt("currentCityId", 1);
		prefs().putString("lat", "39.914271");
		prefs().putString("lng", "116.410416");
	}

	/** The share screen as the shop picker opens it; it signs in to Weibo and lists the friends. */
	private ShareActivity share() throws Exception {
		cityChosen();
		ShareActivity share = Screens.open(new Intent(app, ShareActivity.class).putExtra("shopId", 10001L).putExtra("shopName", "蜀香园(王府井店)"));
		ListView friends = (ListView) share.findViewById(R.id.lv_share_friends);
		// The friends adapter is only set once sign-in and the friend list have loaded, so its
		// presence marks the screen ready.
		assertTrue(Screens.waitFor(() -> friends.getAdapter() != null, 5000));
		return share;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static JSONObject lastHeld() {
		List<JSONObject> held = WeiboCalls.statuses();
		// The newest status sent is the last element.
		return held.get(held.size() - 1);
	}

	/** The share saved on this phone for the weibo just posted. */
	private Share saved() {
		// Polls until the first share listed for UID carries the id of the last posted status; the
		// test relies on that first entry being the newest.
		long id = lastHeld().optLong("id");
		// A one-element array lets the lambda hand the found share back out.
		Share[] found = new Share[1];
		assertTrue(Screens.waitFor(() -> {
			List<Share> shares = DBUtil.getInstance(app).findShareList(UID);
			found[0] = shares == null ? null : shares.get(0);
			return found[0] != null && found[0].getWeiboId() == id;
		}, 5000));
		return found[0];
	}

	/** Runs the camera for the share screen: writes a photo where asked, or is cancelled. */
	private static String camera(ShareActivity share, boolean shoot) throws Exception {
		share.findViewById(R.id.btn_share_camera).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(share).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.intent.getAction());
		// The camera intent names the output file, and the test writes the photo there as a camera
		// would.
		String path = ((Uri) asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
		if (shoot) {
			try (FileOutputStream out = new FileOutputStream(path)) {
				Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
		}
		// When cancelled, no file is written, so the screen must not attach one.
		shadowOf(share).receiveResult(asked.intent, shoot ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
		return path;
	}

	@Test
	public void aShareIsPostedWithItsPhotoRecordedForTheShopAndSaved() throws Exception {
		ShareActivity share = share();
		assertEquals(UID, prefs().getPref().getLong("uid", 0));
		EditText content = (EditText) share.findViewById(R.id.et_share_content);
		// The prefilled text puts the shop name between # marks and ends with a space so that
		// appended words stay separate.
		assertEquals("我在#蜀香园(王府井店)#，来自“城市味道APP”的分享 ", content.getText().toString());
		int left = Integer.parseInt(text(share, R.id.tv_share_words));
		content.append("好吃");
		// The counter shows characters left: appending two characters lowers it by two.
		assertEquals(left - 2, Integer.parseInt(text(share, R.id.tv_share_words)));
		((ListView) share.findViewById(R.id.lv_share_friends)).performItemClick(null, 0, 0);
		((RatingBar) share.findViewById(R.id.rb_share_cate)).setRating(3);
		share.findViewById(R.id.ll_share_loc).performClick();
		// The address arrives some time after the tap, hence the wait.
		assertTrue(Screens.waitFor(() -> "北京市东城区王府井大街".equals(text(share, R.id.tv_share_loc)), 5000));
		String photo = camera(share, true);

		share.findViewById(R.id.btn_nav_r).performClick();
		assertTrue(Screens.waitFor(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertTrue(share.isFinishing());
		// The posted text is the prefill, the typed words, an @ mention of the first friend ending
		// in a space, then the rating words after one more space; rating 3 gives the good-taste
		// phrase.
		String posted = "我在#蜀香园(王府井店)#，来自“城市味道APP”的分享 好吃@胡同里的吃货  口味很好";
		assertEquals(posted, lastHeld().getString("text"));
		// original_pic is present only when a photo went with the status.
		assertTrue(lastHeld().has("original_pic"));
		Share saved = saved();
		assertEquals("蜀香园(王府井店)", saved.getShopName());
		assertEquals(posted, saved.getContent());
		// The saved share points at the file the camera wrote.
		assertEquals(photo, saved.getWeiboImgPath());
	}

	@Test
	public void friendsAndRatingsReplaceOnlyTheirOwnWords() throws Exception {
		ShareActivity share = share();
		EditText content = (EditText) share.findViewById(R.id.et_share_content);
		ListView friends = (ListView) share.findViewById(R.id.lv_share_friends);
		content.setText("和早茶阿姐一起喝早茶 ");
		// The friend at position 3 is appended as @ plus the name, ending in a space.
		friends.performItemClick(null, 3, 3);
		assertEquals("和早茶阿姐一起喝早茶@早茶阿姐 ", content.getText().toString());
		RatingBar taste = (RatingBar) share.findViewById(R.id.rb_share_cate);
		taste.setRating(3);
		// A second rating replaces the words of the first instead of adding to them: 3 then 1
		// leaves only the poor-taste phrase, after two spaces (one from the mention and one before
		// the rating).
		taste.setRating(1);
		assertEquals("和早茶阿姐一起喝早茶@早茶阿姐  口味很差", content.getText().toString());
		content.setText("早茶 口味");
		// Text already ending in 口味 with no rating word is completed in place to 口味一般, not given a
		// second phrase, and 早茶 is left untouched.
		taste.setRating(2);
		assertEquals("早茶 口味一般", content.getText().toString());
	}

	@Test
	public void aPictureFromAnAppWithNoPathLeavesThePreview() throws Exception {
		ShareActivity share = share();
		ImageView thumb = (ImageView) share.findViewById(R.id.iv_share_thumb);
		Drawable preview = thumb.getDrawable();
		share.findViewById(R.id.btn_share_album).performClick();
		Intent asked = shadowOf(share).getNextStartedActivityForResult().intent;
		// A content uri gives no file path, so the thumbnail must keep the same drawable object;
		// identity, not equality, is checked.
		shadowOf(share).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.example.gallery/photo/1")));
		assertTrue(preview == thumb.getDrawable());
	}

	@Test
	public void aCancelledCameraLeavesTheTextToBePostedAlone() throws Exception {
		ShareActivity share = share();
		camera(share, false);
		share.findViewById(R.id.btn_nav_r).performClick();
		assertTrue(Screens.waitFor(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()), 5000));
		// A cancelled camera sends no photo, and the saved share has no image path.
		assertFalse(lastHeld().has("original_pic"));
		assertNull(saved().getWeiboImgPath());
	}

	@Test
	public void anEmptyTextNoNetworkAndACancelledLoginEachStopTheShare() throws Exception {
		ShareActivity share = share();
		share.findViewById(R.id.ll_share_delwords).performClick();
		// Confirming the delete dialog empties the text.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.settle(100);
		int held = WeiboCalls.statuses().size();
		share.findViewById(R.id.btn_nav_r).performClick();
		// The toast carries the error for the missing status, nothing new is held, and the screen
		// stays open.
		assertTrue(Screens.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("miss required parameter (status)"), 5000));
		assertEquals(held, WeiboCalls.statuses().size());
		assertFalse(share.isFinishing());

		networkOff();
		share.findViewById(R.id.ll_share_loc).performClick();
		// With the network off, tapping the location row only shows the network error toast.
		assertEquals(app.getString(R.string.net_error), ShadowToast.getTextOfLatestToast());
		// Cancelling the Weibo login through a listener built with the screen's handler must close
		// the share screen.
		new WeiboAuthUtil(share, share.handler, 7).onCancel();
		Screens.settle(100);
		assertTrue(share.isFinishing());
	}

	@Test
	public void mySharesSignInShowsTheUsersSharesAndSignOutClearsThem() throws Exception {
		cityChosen();
		// Clears earlier shares for UID; a second share under another uid checks that only the
		// signed-in user's shares are listed.
		DBUtil.getInstance(app).deleteByArg("share", "uid", String.valueOf(UID));
		for (long uid : new long[] { UID, 1900000002L }) {
			Share s = new Share();
			s.setUid(uid);
			s.setWeiboId(uid);
			s.setShopName("金鱼胡同涮肉");
			s.setContent("铜锅涮肉 " + uid);
			DBUtil.getInstance(app).saveShare(s);
		}
		ShareListActivity mine = Screens.open(new Intent(app, ShareListActivity.class));
		ListView list = (ListView) mine.findViewById(R.id.lv_share);
		// While signed out, the name row shows the login prompt and the new-share button is
		// hidden.
		assertEquals(app.getString(R.string.sina_weibo_login), text(mine, R.id.tv_share_list_userName));
		assertEquals(View.INVISIBLE, mine.findViewById(R.id.btn_nav_r).getVisibility());

		// Tapping the row signs in; after that only UID's one share appears, and the name comes
		// from the account.
		mine.findViewById(R.id.rl_share_list_login).performClick();
		assertTrue(Screens.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 5000));
		assertEquals("城市味道测试号", text(mine, R.id.tv_share_list_userName));
		assertEquals("铜锅涮肉 " + UID, ((Share) list.getAdapter().getItem(0)).getContent());
		mine.findViewById(R.id.btn_nav_r).performClick();
		assertEquals(ShareShopListActivity.class.getName(), Screens.nextActivity(1000).getComponent().getClassName());

		// A second tap while signed in signs out: the token is no longer valid and the list
		// empties.
		mine.findViewById(R.id.rl_share_list_login).performClick();
		assertFalse(SinaKeeper.getInstance(app).readAccessToken().isSessionValid());
		assertEquals(app.getString(R.string.sina_weibo_login), text(mine, R.id.tv_share_list_userName));
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void thePickerOpensTheShareOfAViewedNearbyOrFoundShop() throws Exception {
		located();
		Shop viewed = new Shop();
		viewed.setShopId(10002);
		viewed.setName("金鱼胡同涮肉");
		DBUtil.getInstance(app).saveShop(viewed, 1);
		ShareShopListActivity picker = Screens.open(new Intent(app, ShareShopListActivity.class));
		ListView history = (ListView) picker.findViewById(R.id.lv_share_shop_history);
		ListView nearby = (ListView) picker.findViewById(R.id.lv_share_shop_nearby);
		// Waits for the history to draw a row and for the nearby list to reach 21 rows.
		assertTrue(Screens.waitFor(() -> history.getChildCount() > 0 && nearby.getCount() == 21, 5000));
		assertEquals(10002, ((Shop) history.getItemAtPosition(0)).getShopId());
		history.getChildAt(0).performClick();
		Intent toShare = Screens.nextActivity(1000);
		assertEquals(ShareActivity.class.getName(), toShare.getComponent().getClassName());
		assertEquals(10002, toShare.getLongExtra("shopId", 0));
		assertEquals("金鱼胡同涮肉", toShare.getStringExtra("shopName"));

		EditText search = (EditText) picker.findViewById(R.id.et_share_shop_list_search);
		search.requestFocus();
		search.setText("甜蜜时光");
		// The search action opens the keyword list with the typed text rather than filtering the
		// nearby list.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Intent toFound = Screens.nextActivity(1000);
		assertEquals("甜蜜时光", toFound.getStringExtra("keyword"));
		picker.findViewById(R.id.btn_share_shop_list_nearby).performClick();
		nearby.smoothScrollToPosition(nearby.getCount() - 1);
		// Back on the nearby tab, scrolling to the end must load the next page and grow the list
		// to 25 rows, whatever was typed in the search box.
		assertTrue("the next nearby page, whatever was searched", Screens.waitFor(() -> nearby.getCount() == 25, 10000));

		ShareShopKeywordListActivity found = Screens.open(toFound);
		ListView shops = (ListView) found.findViewById(R.id.lv_base);
		assertTrue(Screens.waitFor(() -> shops.getCount() > 1, 5000));
		Shop first = (Shop) shops.getItemAtPosition(0);
		assertTrue(first.getName().startsWith("甜蜜时光"));
		// Picking a found shop opens the share screen with that shop's id and name.
		shops.performItemClick(null, 0, 0);
		toShare = Screens.nextActivity(1000);
		assertEquals(ShareActivity.class.getName(), toShare.getComponent().getClassName());
		assertEquals(first.getShopId(), toShare.getLongExtra("shopId", 0));
		assertEquals(first.getName(), toShare.getStringExtra("shopName"));
	}

	@Test
	public void aScreenOpenedWithAnExpiredTokenListsNoShares() throws Exception {
		cityChosen();
		Share s = new Share();
		s.setUid(UID);
		s.setWeiboId(UID);
		s.setContent("铜锅涮肉");
		DBUtil.getInstance(app).saveShare(s);
		prefs().putLong("uid", UID);
		prefs().putString("s_token", "expired");
		// An expiry time of 1000 already lies in the past, so the screen must treat the saved
		// token as expired.
		prefs().putLong("s_expiresTime", 1000L);
		ShareListActivity mine = Screens.open(new Intent(app, ShareListActivity.class));
		Screens.settle(1000);
		// The list is hidden rather than emptied, and the login prompt shows.
		assertEquals(View.GONE, mine.findViewById(R.id.lv_share).getVisibility());
		assertEquals(app.getString(R.string.sina_weibo_login), text(mine, R.id.tv_share_list_userName));
	}

	@Test
	public void withoutNetworkThePickerStillListsTheViewedShops() throws Exception {
		located();
		Shop viewed = new Shop();
		viewed.setShopId(10002);
		viewed.setName("金鱼胡同涮肉");
		DBUtil.getInstance(app).saveShop(viewed, 1);
		networkOff();
		ShareShopListActivity picker = Screens.open(new Intent(app, ShareShopListActivity.class));
		// Offline, the picker shows the network error toast when it opens but still lists the
		// viewed shop from the database.
		assertEquals(app.getString(R.string.net_error), ShadowToast.getTextOfLatestToast());
		ListView history = (ListView) picker.findViewById(R.id.lv_share_shop_history);
		assertTrue(Screens.waitFor(() -> history.getChildCount() > 0, 5000));
		assertEquals(10002, ((Shop) history.getItemAtPosition(0)).getShopId());
	}
}
