/*
 * Tests the posts lists of a shop and of a category, the category's filter popup and
 * pull-to-refresh, and the comment screen's sharing. Lists are counted with rows, which leaves out
 * a list's header and footer views so that a count matches the data. One test holds the channel
 * list request in its StubServer handler with a latch, so the popup can be checked first with the
 * channels kept in the database and then with those that arrived, and it restores the handler in a
 * finally block. Sharing is checked through the requests recorded by WeiboCalls and
 * WXAPIFactory.sentReqs rather than through screens.
 */
package com.velnemex.taste;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.velnemex.taste.db.DBUtil;
import com.velnemex.taste.entity.Cate;
import com.velnemex.taste.entity.Comment;
import com.velnemex.taste.entity.Weibo;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import run.Screens;
import stubserver.StubServer;
import stubserver.WeiboCalls;

import static com.velnemex.taste.ShopScreens.click;
import static com.velnemex.taste.ShopScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShopStatesAndCommentTest extends AppTestBase {

	/** The rows of a pull-to-refresh list, its header and footer left out; -1 before it has any. */
	private static int rows(ListView list) {
		ListAdapter a = list.getAdapter();
		// For example, 4 adapter entries with one header and one footer give 2 rows. Before the
		// list has an adapter the result is -1, which no expected count equals, so waits keep
		// polling.
		return a == null ? -1 : a.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	@Test
	public void theStateTabListsTheBranchesPostsAsksTheNextPageAtTheEndAndARowOpensItsPost() throws Exception {
		cityChosen();
		ShopDetailActivity shop = ShopScreens.fromFeed(app);
		// The state tab is clicked only after its icon has changed, so the click is expected to
		// start the list.
		assertTrue(Screens.waitFor(() -> shadowOf(((ImageView) shop.findViewById(R.id.iv_shop_detail_state)).getDrawable())
				.getCreatedFromResId() == R.drawable.icon_dt_sh, 5000));
		ShopStateListActivity states = Screens.open(click(shop, R.id.ll_shop_detail_state));
		ListView list = (ListView) states.findViewById(R.id.lv_pull);
		assertTrue(Screens.waitFor(() -> rows(list) == 2, 5000));
		assertTrue(Screens.texts(list).contains("港粤茶餐厅(金融街店)"));
		// The drag to the end asks for page 2; its empty answer shows the no-data toast and leaves
		// the count at 2.
		ShopScreens.dragUp(list);
		assertTrue("page 2 is empty", Screens.waitFor(() -> app.getString(R.string.no_data).equals(ShadowToast.getTextOfLatestToast()), 3000));
		assertEquals(2, rows(list));
		list.performItemClick(null, 1, 1);
		Intent post = Screens.nextActivity(1000);
		assertEquals(WeiboDetailActivity.class.getName(), post.getComponent().getClassName());
		// The row's post travels whole as the serializable weibo extra, and its id is compared.
		assertEquals(3550000000001049L, ((Weibo) post.getSerializableExtra("weibo")).getWeiboId());
	}

	@Test
	public void businessPostsOfACategoryAreFilteredByTheChannelPickedAndARowOpensItsCompanysBranches() throws Exception {
		cityChosen();
		Cate kept = new Cate();
		kept.setName("川菜");
		// One category is saved under key 101 before the screen opens, so the popup has one kept
		// channel to show while the request is held.
		DBUtil.getInstance(app).saveCateList(Arrays.asList(kept), 101);
		String path = "/ws/common/json/getChannelList";
		StubServer.Call channelsCall = StubServer.get(path);
		CountDownLatch held = new CountDownLatch(1);
		StubServer.on(path, req -> {
			// Blocks for at most 10 seconds before the normal answer, so the channel request
			// completes only after countDown below, or after the timeout if the test fails first.
			held.await(10, TimeUnit.SECONDS);
			return channelsCall.answer(req);
		});
		try {
			StateListActivity states = Screens.open(new Intent(app, StateListActivity.class).putExtra("cateIndex", 0));
			ListView list = (ListView) states.findViewById(R.id.lv_shop);
			assertEquals("川菜", text(states, R.id.btn_nav_r));
			assertTrue(Screens.waitFor(() -> rows(list) == 4, 5000));
			states.findViewById(R.id.btn_nav_r).performClick();
			assertEquals("the channels kept before", 1, channels(states).getAdapter().getCount());
			// The popup is dismissed before the channels arrive, so the second click opens a new
			// popup built from the 10 channels then in the database.
			shadowOf(app).getLatestPopupWindow().dismiss();
			held.countDown();
			assertTrue("the channels came", Screens.waitFor(() -> DBUtil.getInstance(app).findCateList(101).size() == 10, 5000));
			states.findViewById(R.id.btn_nav_r).performClick();
			android.widget.GridView channels = channels(states);
			assertEquals(10, channels.getAdapter().getCount());
			// Gets the adapter's view for position 1 and clicks its item layout, as a tap on the
			// second channel would; the filter then changes the button text and the list to 2
			// rows.
			channels.getAdapter().getView(1, null, channels).findViewById(R.id.ll_cate_type_item).performClick();
			assertTrue(Screens.waitFor(() -> "粤菜".equals(text(states, R.id.btn_nav_r)) && rows(list) == 2, 5000));
			list.performItemClick(null, 1, 1);
			Intent branches = Screens.nextActivity(1000);
			assertEquals(SubShopListActivity.class.getName(), branches.getComponent().getClassName());
			// A business post row opens the branch list of its company, passed as companyId.
			assertEquals(4, branches.getLongExtra("companyId", 0));
		}
		finally {
			// Put back even when an assertion fails, so later tests are answered at once.
			StubServer.on(path, channelsCall);
		}
	}

	@Test
	public void offlineAPullOfTheBusinessPostsClosesItsHeader() throws Exception {
		cityChosen();
		ShopStateListActivity shopStates = Screens.open(new Intent(app, ShopStateListActivity.class).putExtra("shopId", 10009L));
		StateListActivity states = Screens.open(new Intent(app, StateListActivity.class).putExtra("cateIndex", 0));
		ListView[] lists = { (ListView) shopStates.findViewById(R.id.lv_pull), (ListView) states.findViewById(R.id.lv_shop) };
		assertTrue(Screens.waitFor(() -> rows(lists[0]) == 2 && rows(lists[1]) == 4, 5000));
		// The network goes off only after both lists have loaded, so only the pulls meet it.
		networkOff();
		for (ListView list : lists) {
			long t = SystemClock.uptimeMillis(); // a finger pulls the list down from its top and lets go
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
			for (int i = 1; i <= 10; i++) {
				// Ten steps of 50 px pull the list from y 20 to 520 before letting go.
				list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 100, 20 + i * 50, 0));
			}
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + 240, MotionEvent.ACTION_UP, 100, 520, 0));
			Screens.settle(200);
			// After the offline refresh the header's tip is expected back at the pull label,
			// showing the header closed.
			assertEquals(app.getString(R.string.pull_to_refresh_pull_label), ((TextView) list.findViewById(R.id.head_tipsTextView)).getText().toString());
		}
	}

	/** The channel grid of the filter popup that shows now. */
	private static android.widget.GridView channels(Activity a) {
		// The popup's window is taken as the last view the window manager holds, and its channel
		// grid is looked up inside it.
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(a.getWindowManager())).getViews();
		return (android.widget.GridView) windows.get(windows.size() - 1).findViewById(R.id.gv_popup_shop_tag_cate);
	}

	@Test
	public void aCommentShowsItsPictureAndIsRepostedToWeiboOrSentAsAScreenshotToWeChat() throws Exception {
		PackageInfo wechat = new PackageInfo();
		wechat.packageName = "com.tencent.mm";
		shadowOf(app.getPackageManager()).installPackage(wechat);
		Comment comment = new Comment();
		// The repost must refer to this snsItemId, checked after the Weibo step.
		comment.setSnsItemId(3550000000001071L);
		comment.setContent("麻婆豆腐不错[赞]");
		comment.setThumbImgURL("http://service.example/files/food/thumbnail/mapo.jpg");
		CommentDetailActivity screen = Screens.open(new Intent(app, CommentDetailActivity.class).putExtra("comment", comment));
		assertTrue(text(screen, R.id.tv_comment_detail_content).startsWith("麻婆豆腐不错"));
		ImageView picture = (ImageView) screen.findViewById(R.id.iv_comment_detail_thumbImg);
		// The image starts as the defaultpic placeholder and is expected to change once the
		// thumbnail has loaded.
		assertTrue("the picture replaces the placeholder",
				Screens.waitFor(() -> shadowOf(picture.getDrawable()).getCreatedFromResId() != R.drawable.defaultpic, 5000));

		screen.findViewById(R.id.ibtn_comment_detail_weibo).performClick();
		// The Weibo button opens a confirm dialog; its positive button sends the repost, and a
		// success toast follows.
		assertTrue(Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Screens.waitFor(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()), 5000));
		List<JSONObject> held = WeiboCalls.statuses();
		// The last recorded status is the repost, whose retweeted_status id must equal the
		// comment's snsItemId.
		assertEquals(3550000000001071L, held.get(held.size() - 1).getJSONObject("retweeted_status").getLong("id"));

		// The count is taken before the click, so the new request is found at index sent whatever
		// earlier tests added.
		int sent = WXAPIFactory.sentReqs.size();
		screen.findViewById(R.id.ibtn_comment_detail_weixin).performClick();
		assertTrue(Screens.waitFor(() -> WXAPIFactory.sentReqs.size() == sent + 1, 5000));
		SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.sentReqs.get(sent);
		// The request uses scene 0 and carries a WXImageObject rather than a web page.
		assertEquals(0, req.scene);
		assertTrue(req.message.mediaObject instanceof WXImageObject);
	}
}
