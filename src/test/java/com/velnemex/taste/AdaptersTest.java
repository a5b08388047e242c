package com.velnemex.taste;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnemex.taste.adapter.AlbumListAdapter;
import com.velnemex.taste.adapter.CityAdapter;
import com.velnemex.taste.adapter.RelShopAdapter;
import com.velnemex.taste.adapter.ShareAdapter;
import com.velnemex.taste.adapter.SubAreaAdapter;
import com.velnemex.taste.adapter.TagAdapter;
import com.velnemex.taste.adapter.WeiboAdapter;
import com.velnemex.taste.adapter.WeiboBangdanAdapter;
import com.velnemex.taste.adapter.WeiboDetailAdapter;
import com.velnemex.taste.adapter.WeiboKeywordListAdapter;
import com.velnemex.taste.adapter.WeiboMainAdapter;
import com.velnemex.taste.entity.Album;
import com.velnemex.taste.entity.City;
import com.velnemex.taste.entity.Share;
import com.velnemex.taste.entity.Shop;
import com.velnemex.taste.entity.SubArea;
import com.velnemex.taste.entity.Tag;
import com.velnemex.taste.entity.Weibo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import run.Screens;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The list adapters: rows after their list changes, and recycled rows bound to another item. */
public class AdaptersTest extends AppTestBase {

	/** A picture that the server stand-in sends a second late, and one that it sends at once. */
	private static final String SLOW = StubServer.HOST + "/files/slow/late.png", FAST = StubServer.HOST + "/files/city/shanghai.png";

	private Activity activity;
	private FrameLayout parent;

	@Before
	public void slowPicture() {
		// The late picture is served after 1000 ms and has other content than FAST's, so a late
		// arrival shows as a different image.
		StubServer.on("/files/slow/late.png", req -> {
			Thread.sleep(1000);
			return new File(StubServer.dataDir(), "files/city/beijing.png");
		});
		// A plain Activity gives the adapters a context to inflate rows with.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Passed as the parent to getView, so inflated rows get layout params.
		parent = new FrameLayout(activity);
	}

	private static Weibo weibo(String picture, String avatar) {
		Weibo w = new Weibo();
		w.setTitle("标题");
		w.setUserName("吃货");
		w.setWeiboContent("好吃");
		w.setUpTime("2013-03-21 14:04:22");
		w.setWeiboExtraImgURL(picture);
		w.setUserSmallImgURL(avatar);
		return w;
	}

	private static Shop shop(String name, int status) {
		Shop s = new Shop();
		s.setName(name);
		s.setShopDataStatus(status);
		return s;
	}

	@Test
	public void anAlbumsMorePageGoesOnFromItsOwnItemsPage() throws Exception {
		AlbumDetailActivity detail = Screens.open(new Intent(app, AlbumDetailActivity.class).putExtra("albumId", 801L));
		Gallery gl = (Gallery) detail.findViewById(R.id.gl_album_detail);
		// Waits up to 10 s for the screen to set its adapter after loading.
		assertTrue(Screens.waitFor(() -> gl.getAdapter() != null, 10000));
		// Duration 0 makes a selection change at once, not after an animation.
		gl.setAnimationDuration(0);
		// The first item's page is read, and its "more" page turned to.
		Screens.swipeLeft(detail.getWindow().getDecorView());
		Screens.swipeLeft(detail.getWindow().getDecorView());
		assertEquals(2, gl.getSelectedItemPosition());
		// The third item's "more" page, reached before its own page: that short text all fits on its own page.
		gl.setSelection(6);
		// Lets the selected page lay out before its text is read.
		Screens.settle(300);
		assertEquals("", ((TextView) gl.getSelectedView().findViewById(R.id.tv_album_detail_album_item_content_more)).getText().toString());
	}

	@Test
	public void anAdapterGivenANewOrEmptiedListShowsAndGivesItsOwnItems() throws Exception {
		Album album = new Album();
		album.setAlbumName("川菜");
		AlbumListAdapter albums = new AlbumListAdapter(activity, new ArrayList<>(Arrays.asList(album, album)), null);
		albums.clear();
		assertEquals("the two headers and the footer", 3, albums.getCount());

		Tag tag = new Tag();
		tag.setTagName("火锅");
		TagAdapter tags = new TagAdapter(activity, new ArrayList<Tag>(), null);
		// The list is given after construction, so the rows come from setList.
		tags.setList(Arrays.asList(tag, tag));
		assertFalse(((CheckBox) tags.getView(1, null, parent).findViewById(R.id.chk_tag_item)).isChecked());

		WeiboMainAdapter feed = new WeiboMainAdapter(activity, Arrays.asList(weibo(null, null)));
		// A row is bound to the old item first; the next row must come from the new list.
		feed.getView(0, null, parent);
		Weibo fresh = weibo(null, null);
		fresh.setUserName("新用户");
		feed.setList(Arrays.asList(fresh));
		feed.notifyDataSetChanged();
		assertEquals("新用户", ((TextView) feed.getView(0, null, parent).findViewById(R.id.tv_weibo_simple_item_userName)).getText().toString());

		SubArea first = new SubArea(), last = new SubArea();
		SubAreaAdapter areas = new SubAreaAdapter(activity, Arrays.asList(first, last), "朝阳区");
		// Item positions are shifted by one: item 1 is the list's first entry.
		assertEquals(first, areas.getItem(1));
		assertEquals(last, areas.getItem(2));
	}

	/** Binds a new row to item a, then the same row at once to item b, as a scrolling list does. */
	private View rebound(BaseAdapter adapter, int a, int b) {
		// The row made for a is passed back as convertView for b, as a list reuses a row.
		return adapter.getView(b, adapter.getView(a, null, parent), parent);
	}

	@Test
	public void aRecycledRowShowsOnlyItsOwnItemsPicturesAndState() throws Exception {
		City late = new City(), held = new City(), none = new City(), fast = new City();
		late.setIconUrl(SLOW);
		held.setIconBmp(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		fast.setIconUrl(FAST);
		CityAdapter cities = new CityAdapter(activity, Arrays.asList(late, held, none, fast));
		List<ImageView> rows = new ArrayList<ImageView>();
		// The later city's own icon comes before the earlier city's.
		rows.add((ImageView) rebound(cities, 0, 3).findViewById(R.id.iv_city_item_icon));
		Drawable placeholder = rows.get(0).getDrawable();
		// The wait ends only when FAST's image replaces the placeholder, long before SLOW's second
		// has passed.
		assertTrue(Screens.waitFor(() -> rows.get(0).getDrawable() != placeholder, 5000));
		// The other later items have no picture of their own, or one held already.
		rows.add((ImageView) rebound(cities, 0, 1).findViewById(R.id.iv_city_item_icon));
		rows.add((ImageView) rebound(cities, 0, 2).findViewById(R.id.iv_city_item_icon));
		List<Weibo> posts = Arrays.asList(weibo(SLOW, SLOW), weibo(null, null));
		rows.add((ImageView) rebound(new WeiboKeywordListAdapter(activity, posts), 0, 1).findViewById(R.id.iv_weibo_list_item_extraImg));
		rows.add((ImageView) rebound(new WeiboAdapter(activity, posts, null), 0, 1).findViewById(R.id.iv_weibo_item_userImg));
		// This adapter's rows for the two posts are positions 1 and 2.
		rows.add((ImageView) rebound(new WeiboBangdanAdapter(activity, posts, null), 1, 2).findViewById(R.id.iv_weibo_simple_item_thumbImg));
		// Taken right after binding, before any earlier load can finish.
		List<Drawable> shown = new ArrayList<Drawable>();
		for (ImageView iv : rows) {
			shown.add(iv.getDrawable());
		}
		// Once the earlier items' pictures have come, each row still shows what its later item gave it.
		Screens.settle(2500);
		for (int i = 0; i < rows.size(); i++) {
			// The same Drawable object: a late image set on the row would be a different object.
			assertSame("row " + i, shown.get(i), rows.get(i).getDrawable());
		}

		// A row that showed a shop no longer collected shows an active shop's name in the layout's colour.
		List<Shop> shops = Arrays.asList(shop("停业店", 1), shop("老店", 0));
		int black = activity.getResources().getColor(R.color.black_custom);
		for (BaseAdapter adapter : new BaseAdapter[] { new WeiboDetailAdapter(activity, shops), new RelShopAdapter(activity, shops) }) {
			// Row 0 is bound, then reused for row 1.
			TextView name = (TextView) adapter.getView(1, adapter.getView(0, null, parent), parent).findViewById(R.id.tv_rel_shop_item_name);
			assertEquals(black, name.getCurrentTextColor());
		}

		// A row of the share list bound again and again holds one picture, not one per bind.
		File picture = new File(app.getCacheDir(), "share.png");
		// A real PNG is written so the adapter can decode the file.
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Share share = new Share();
		share.setWeiboImgPath(picture.getPath());
		ShareAdapter mine = new ShareAdapter(activity, Arrays.asList(share, share));
		View row = mine.getView(0, null, parent);
		for (int i = 0; i < 5; i++) {
			// i % 2 alternates positions 0, 1, 0, 1, 0 on one row, so the row is bound six times
			// in all.
			mine.getView(i % 2, row, parent);
		}
		// Reads a private field by name, so renaming bitmapList breaks this test.
		java.lang.reflect.Field kept = ShareAdapter.class.getDeclaredField("bitmapList");
		kept.setAccessible(true);
		assertEquals(1, ((List<?>) kept.get(mine)).size());
	}
}
