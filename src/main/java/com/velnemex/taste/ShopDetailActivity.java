/*
 * Shows one shop's details, opened with a shopId extra. When that id is positive it starts four
 * background requests: the shop detail, the first page of comments and weibo for a multi-column
 * list, the shop's albums and its business weibo. Each worker thread posts its result to the
 * handler under a message code, so all view and field updates run on the main thread. The detail
 * reply and the first list page share the isLoaded flag, so the progress dialog closes only after
 * both have answered. Stopping at the end of the list loads more items, and vertical drags slide
 * the bottom tab bar out or back in.
 */
package com.velnemex.taste;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.huewu.pla.lib.MultiColumnListView;
import com.huewu.pla.lib.internal.PLA_AbsListView;
import com.velnemex.taste.adapter.FallAdapter;
import com.velnemex.taste.common.UIHelper;
import com.velnemex.taste.db.DBUtil;
import com.velnemex.taste.entity.Album;
import com.velnemex.taste.entity.Shop;
import com.velnemex.taste.entity.Weibo;
import com.velnemex.taste.http.ServerUtil;
import com.velnemex.taste.ui.ToastUtil;
import com.velnemex.taste.util.NumberUtil;
import com.velnemex.taste.util.PreferencesUtil;
import com.velnemex.taste.util.SystemUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 商家详情页面
 * 
 */
public class ShopDetailActivity extends SuperActivity implements View.OnClickListener, PLA_AbsListView.OnScrollListener,
		View.OnTouchListener {
	/**
	 * True while a comment page request is in flight; it keeps the scroll listener from starting a
	 * second one and is cleared by handler code 29.
	 */
	private boolean isLoading;
	/**
	 * Set before the business weibo request and cleared by code 25; while true, the state tab only
	 * shows a toast.
	 */
	private boolean isLoadingState;// 是否加载商家动态小标
	/**
	 * Set before the album request and cleared by code 16; while true, the album tab only shows a
	 * toast.
	 */
	private boolean isLoadingAlbum;// 是否加载商家攻略小标
	private boolean isTabShow = true;// 标签栏是否显示
	/**
	 * Shared by the detail reply (27) and the list reply (29): the first to arrive sets it, and
	 * the next one closes the dialog.
	 */
	private boolean isLoaded;// 是否第一次加载

	private Button btn_back;
	private Button btn_share;
	private TextView tv_title;
	private Shop shop;
	private TextView tv_name;// 商家名称
	private RatingBar rb_rate;// 商家评分
	private TextView tv_cate;// 商家分类
	private TextView tv_cost;// 人均消费
	private TextView tv_stationName;// 商家地铁位置
	private RelativeLayout rl_dianping;// 商家大众点评信息
	private TableLayout tl_tab;// 标签栏
	private LinearLayout ll_state;
	private ImageView iv_state;
	private LinearLayout ll_album;
	private ImageView iv_album;
	private LinearLayout ll_share;
	private MultiColumnListView lv_weibo;
	private FallAdapter adapter;

	private long shopId;// 商家ID
	private int cityId;
	private String name;// 商家名称
	private String address;// 地址
	private String tel;// 电话
	private double lng;// 经度
	private double lat;// 纬度
	private int branchShopCount;// 分点数
	private int subbranchNearbyStationCount;// 分点附近地铁数
	/**
	 * Y of the previous touch event, compared with the next move to tell the drag direction.
	 */
	private int lastY;
	private int screenHeight;// 手机屏幕高度
	/**
	 * One past the last visible row, set in onScroll; when it equals the adapter count the list
	 * bottom has been reached.
	 */
	private int lastVisibleItem;
	private int weiboSize;
	/**
	 * Page number for getCommentAndWeibo; it is raised before a load-more request and put back if
	 * that page comes back empty.
	 */
	private int index = 1;// 页码
	private int albumSize;// 攻略数
	/**
	 * Read from the intent and only passed on to ShopLocActivity, as are currentLat and
	 * currentLng.
	 */
	private int nav_type;// 进入定位模式
	private double currentLat;// 当前用户位置纬度
	private double currentLng;// 当前用户位置经度

	private List<Weibo> list;

	private View footerView;
	private TextView tv_more;
	private ProgressBar pb_more;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		push(this);

		MobclickAgent.onEvent(this, "ShopDetailPage");
		MobclickAgent.onError(this);

		setContentView(R.layout.shop_detail);

		btn_back = (Button) findViewById(R.id.btn_nav_l);
		btn_share = (Button) findViewById(R.id.btn_nav_r);
		tv_title = (TextView) findViewById(R.id.tv_nav_title);

		tv_name = (TextView) findViewById(R.id.tv_shop_detail_shopName);
		rb_rate = (RatingBar) findViewById(R.id.rb_shop_detail_rate);
		tv_cate = (TextView) findViewById(R.id.tv_shop_detail_cate);
		tv_cost = (TextView) findViewById(R.id.tv_shop_detail_cost);
		tv_stationName = (TextView) findViewById(R.id.tv_shop_detail_stationName);
		rl_dianping = (RelativeLayout) findViewById(R.id.rl_shop_detail_dianping);

		lv_weibo = (MultiColumnListView) findViewById(R.id.lv_shop_detail_weibo);
		tl_tab = (TableLayout) findViewById(R.id.tl_shop_detail_tab);

		ll_state = (LinearLayout) findViewById(R.id.ll_shop_detail_state);
		ll_album = (LinearLayout) findViewById(R.id.ll_shop_detail_album);
		ll_share = (LinearLayout) findViewById(R.id.ll_shop_detail_share);

		iv_state = (ImageView) findViewById(R.id.iv_shop_detail_state);
		iv_album = (ImageView) findViewById(R.id.iv_shop_detail_album);

		footerView = getLayoutInflater().inflate(R.layout.footerview, null);
		tv_more = (TextView) footerView.findViewById(R.id.tv_footerview_more);
		pb_more = (ProgressBar) footerView.findViewById(R.id.pb_footerview_more);

		btn_back.setBackgroundResource(R.drawable.bg_btn_back);
		btn_share.setTextColor(getResources().getColor(R.color.orange_custom));
		btn_share.setText(getString(R.string.map_info));
		tv_title.setText(getString(R.string.shop_detail));

		btn_back.setOnClickListener(this);
		btn_share.setOnClickListener(this);
		rl_dianping.setOnClickListener(this);
		lv_weibo.setOnScrollListener(this);
		lv_weibo.setOnTouchListener(this);
		ll_state.setOnClickListener(this);
		ll_album.setOnClickListener(this);
		ll_share.setOnClickListener(this);

		// Screen height in pixels is the off-screen end of the tab bar slide in down() and its
		// start in up().
		screenHeight = SystemUtil.getInstance(this).getMetrics().heightPixels;

		Intent intent = getIntent();
		// Missing extras fall back to 0; a shopId of 0 skips every request and leaves the page
		// empty.
		nav_type = intent.hasExtra("nav_type") ? intent.getIntExtra("nav_type", 0) : 0;
		currentLat = intent.hasExtra("currentLat") ? intent.getDoubleExtra("currentLat", 0) : 0;
		currentLng = intent.hasExtra("currentLng") ? intent.getDoubleExtra("currentLng", 0) : 0;
		shopId = intent.hasExtra("shopId") ? intent.getLongExtra("shopId", 0) : 0;
		if (shopId > 0) {
			getShopDetail();
			loadListViewData(UIHelper.LISTVIEW_ACTION_INIT);
			loadAlbumData();
			loadWeiboData();
		}
	}

	private void getShopDetail() {
		if (SystemUtil.getInstance(this).checkConnection()) {
			// 友盟统计自定义事件
			MobclickAgent.onEvent(this, "SVRGetShopDetailByID");
			// The dialog opened here is closed by the handler once both this reply and the first
			// list page have arrived.
			dialog.show();
			new Thread() {
				@Override
				public void run() {
					shop = ServerUtil.getInstance(ShopDetailActivity.this).searchShopById(shopId);
					// Message 27 has no payload; the handler reads the shop field this thread just
					// wrote and checks it for null.
					handler.sendEmptyMessage(27);
				}
			}.start();
		} else {
			ToastUtil.s(this, getString(R.string.net_error));
		}
	}

	/**
	 * Requests 20 comments and weibo for page index. INIT resets to page 1, while MORE shows the
	 * footer spinner and moves to the next page. The action travels in arg1 so the handler knows
	 * whether to replace or append.
	 */
	private void loadListViewData(int action) {
		if (SystemUtil.getInstance(this).checkConnection()) {

			// 友盟统计自定义事件
			MobclickAgent.onEvent(this, "SVRSearchShopFeatureWB");

			isLoading = true;
			switch (action) {
			case UIHelper.LISTVIEW_ACTION_INIT:// 加载第一页
				index = 1;
				break;
			case UIHelper.LISTVIEW_ACTION_MORE:// 加载更多
				tv_more.setVisibility(View.INVISIBLE);
				pb_more.setVisibility(View.VISIBLE);
				index = index + 1;
				break;
			default:
				break;
			}
			new Thread() {
				@Override
				public void run() {
					List<Weibo> list = ServerUtil.getInstance(ShopDetailActivity.this).getCommentAndWeibo(shopId, index, 20);
					handler.obtainMessage(29, action, 0, list)
							.sendToTarget();
				}
			}.start();
		}
	}

	/**
	 * Only the size of the first 20 business weibo is used: it picks the state icon and decides
	 * whether the state tab opens a list.
	 */
	private void loadWeiboData() {
		if (SystemUtil.getInstance(this).checkConnection()) {
			isLoadingState = true;
			new Thread() {
				@Override
				public void run() {
					List<Weibo> list = ServerUtil.getInstance(ShopDetailActivity.this).getShopBusinessWeibo(shopId, 1, 20);
					handler.obtainMessage(25, list).sendToTarget();
				}
			}.start();
		}
	}

	/**
	 * Only the size of the first 20 albums is used: it picks the album icon and decides whether
	 * the album tab opens a list.
	 */
	private void loadAlbumData() {
		if (SystemUtil.getInstance(this).checkConnection()) {
			isLoadingAlbum = true;
			new Thread() {
				@Override
				public void run() {
					List<Album> list = ServerUtil.getInstance(ShopDetailActivity.this).getShopAlbumAbstractInfo(shopId, 1, 20);
					handler.obtainMessage(16, list).sendToTarget();
				}
			}.start();
		}
	}

	/**
	 * Copies the fetched shop into the header views and into the fields the click handlers pass
	 * on. It runs on the main thread from code 27, only when shop is non-null.
	 */
	private void fillView() {
		shopId = shop.getShopId();
		cityId = PreferencesUtil.getInstance(this).getPref().getInt("cityId", 0);
		// Records the shop in the local database under the saved city, off the main thread; the
		// recent-shops list reads it back by city.
		new Thread() {
			@Override
			public void run() {
				DBUtil.getInstance(ShopDetailActivity.this).saveShop(shop, cityId);
			}
		}.start();
		name = shop.getName();
		tv_name.setText(name);
		rb_rate.setRating(NumberUtil.getShowRate(shop.getRate()));
		tv_cate.setText(shop.getCate());
		// A cost of 0 or less shows 暂无 instead of a number.
		tv_cost.setText(shop.getCost() > 0 ? String.valueOf(shop.getCost()) : "暂无");
		// Without a station name the text is set to null, so the line shows nothing.
		tv_stationName.setText(shop.getStationName() != null ? "地铁:" + shop.getStationName() + "站" : null);
		address = shop.getAddress();
		tel = shop.getTel();
		// Blank numbers and the literal text null both become null; for example " null " trims to
		// "null" and is dropped.
		tel = tel != null && !tel.trim().equals("") && !tel.trim().equalsIgnoreCase("null") ? tel : null;
		lng = shop.getLng();
		lat = shop.getLat();
		branchShopCount = shop.getBranchShopCount();
		subbranchNearbyStationCount = shop.getSubbranchNearbyStationCount();
	}

	@Override
	public void onResume() {
		super.onResume();

		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();

		MobclickAgent.onPause(this);
	}

	@Override
	public void onBackPressed() {
		// The list adapter's cached data is dropped before the page closes.
		if (adapter != null) {
			adapter.clearCache();
		}
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_nav_l:
			onBackPressed();
			break;
		case R.id.btn_nav_r:// 商家地图导航
			// The map page opens only when both coordinates are above zero; otherwise the button
			// does nothing.
			if (lng > 0.0 && lat > 0.0) {
				startActivity(new Intent(this, ShopLocActivity.class).putExtra("shopId", shopId).putExtra("lng", lng)
						.putExtra("lat", lat).putExtra("name", name).putExtra("address", address).putExtra("tel", tel)
						.putExtra("branchShopCount", branchShopCount)
						.putExtra("subbranchNearbyStationCount", subbranchNearbyStationCount)
						.putExtra("nav_type", nav_type).putExtra("currentLat", currentLat)
						.putExtra("currentLng", currentLng));
				goToRight();
			}
			break;
		case R.id.rl_shop_detail_dianping:// 跳转至大众点评页面
			// shop stays null until the detail reply arrives, so the link is read only if it
			// exists; a missing or blank URL shows a toast instead.
			String dpURL = shop != null ? shop.getDpURL() : null;
			if (dpURL != null && !dpURL.trim().equals("")) {
				startActivity(new Intent(this, DianpingActivity.class).putExtra("title", name).putExtra("dpURL", dpURL));
				goToRight();
			} else {
				ToastUtil.s(getApplicationContext(), "暂无点评数据");
			}
			break;
		case R.id.ll_shop_detail_state:// 店铺动态
			// While the request runs, the tab only reports that it is loading; afterwards, a count
			// of 0 shows a toast instead of opening the list page.
			if (isLoadingState) {
				ToastUtil.s(this, "正在后台获取商家动态");
			} else {
				if (weiboSize == 0) {
					ToastUtil.s(this, getString(R.string.shop_detail_no_weibo));
				} else {
					if (shopId > 0) {
						startActivity(new Intent(this, ShopStateListActivity.class).putExtra("shopId", shopId));
						goToRight();
					}
				}
			}
			break;
		case R.id.ll_shop_detail_album:// 攻略
			if (isLoadingAlbum) {
				ToastUtil.s(this, "正在后台获取相关攻略");
			} else {
				if (albumSize == 0) {
					ToastUtil.s(this, getString(R.string.shop_detail_no_album));
				} else {
					if (shopId > 0) {
						startActivity(new Intent(this, ShopAlbumListActivity.class).putExtra("shopId", shopId));
						goToRight();
					}
				}
			}
			break;
		case R.id.ll_shop_detail_share:// 分享
			// name is set in fillView, so sharing waits for the detail reply.
			if (shopId > 0 && name != null) {
				startActivity(new Intent(this, ShareActivity.class).putExtra("shopId", shopId).putExtra("shopName", name));
				goToRight();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onScroll(PLA_AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Example: first visible row 12 with 8 rows visible gives 20, which matches an adapter
		// holding 20 items.
		lastVisibleItem = firstVisibleItem + visibleItemCount;
	}

	@Override
	public void onScrollStateChanged(PLA_AbsListView view, int scrollState) {
		if (adapter != null) {
			// Scroll state 0 is the idle state, so paging starts only once scrolling stops at the
			// bottom and no request is running.
			int count = adapter.getCount();
			// 滚动停止且已到底部时
			if (lastVisibleItem == count && scrollState == 0 && !isLoading) {
				loadListViewData(UIHelper.LISTVIEW_ACTION_MORE);// 加载更多
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:// 压下Y坐标
			lastY = (int) event.getY();
			break;
		case MotionEvent.ACTION_MOVE:// 滑动时Y坐标
			int tempY = (int) event.getY();
			// Y grows when the finger moves down the screen, and that brings the bar back; any
			// other move hides it. Each move is compared with the previous event, not with the
			// first touch.
			if (tempY > lastY) {
				// 向上滑动
				if (!isTabShow) {
					up();
				}
			} else {
				// 向下滑动
				if (isTabShow) {
					down();
				}
			}
			lastY = tempY;
			break;
		default:
			break;
		}
		// Returning false lets the list view still handle the touch and scroll.
		return false;
	}

	private void down() {
		// The tab bar slides from its bottom edge to the screen height, moving it off screen.
		// isTabShow changes at once, so more moves during the animation do not start it again.
		isTabShow = false;
		TranslateAnimation ta = new TranslateAnimation(0, 0, tl_tab.getBottom(), screenHeight);
		ta.setDuration(500); // 动画持续时间
		AnimationSet set = new AnimationSet(true);
		set.addAnimation(ta);

		tl_tab.startAnimation(set);

		// The thread waits as long as the animation, then code 94 hides the bar for real, since a
		// view animation does not move the view's layout.
		new Thread() {
			@Override
			public void run() {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				handler.sendEmptyMessage(94);
			}
		}.start();
	}

	/**
	 * Mirror of down(): the bar slides from the screen height up to its bottom edge, and code 93
	 * makes it visible after 500 ms.
	 */
	private void up() {
		isTabShow = true;
		TranslateAnimation ta = new TranslateAnimation(0, 0, screenHeight, tl_tab.getBottom());
		ta.setDuration(500);
		AnimationSet set = new AnimationSet(true);
		set.addAnimation(ta);

		tl_tab.startAnimation(set);
		new Thread() {
			@Override
			public void run() {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				handler.sendEmptyMessage(93);
			}
		}.start();
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 27:// 获取商家详情
				if (shop != null) {
					fillView();
				} else {
					ToastUtil.s(ShopDetailActivity.this, getString(R.string.no_data));
				}
				if (isLoaded) {
					removeDialog();
				} else {
					isLoaded = true;
				}
				break;
			case 29://获取商家点评信息
				// The adapter is made once, on the first reply, over an empty list, and it is
				// attached to the list view only if the view has none yet.
				list = list == null ? new ArrayList<Weibo>() : list;
				adapter = adapter == null ? new FallAdapter(ShopDetailActivity.this, list) : adapter;
				if (lv_weibo.getAdapter() == null) {
					lv_weibo.setAdapter(adapter);
				}
				final List<Weibo> tempList = (List<Weibo>) msg.obj;
				switch (msg.arg1) {
				case UIHelper.LISTVIEW_ACTION_INIT:
					// The first page replaces whatever list is held.
					list = tempList;
					adapter.setList(list);
					adapter.notifyDataSetChanged();
					break;
				case UIHelper.LISTVIEW_ACTION_MORE:
					// A load-more page becomes the list when none is held yet; otherwise it is
					// appended, and an empty page adds nothing.
					if (list == null || list.size() == 0) {
						list = tempList;
					} else if (list != null && list.size() != 0 && tempList != null && tempList.size() > 0) {
						list.addAll(tempList);
					}
					adapter.setList(list);
					adapter.notifyDataSetChanged();
					// An empty page undoes the page step. For example, index goes from 2 to 3,
					// page 3 comes back empty, and index returns to 2, so the next stop at the
					// bottom asks for page 3 again.
					if (tempList == null || tempList.size() == 0) {
						index = index - 1;
					}
					tv_more.setVisibility(View.VISIBLE);
					pb_more.setVisibility(View.INVISIBLE);
					break;
				}
				// Clears the in-flight flag so the next stop at the bottom can load again.
				isLoading = false;
				if (isLoaded) {
					removeDialog();
				} else {
					isLoaded = true;
				}
				break;
			case 25:// 获取店铺动态
				List<Weibo> wbList = (List<Weibo>) msg.obj;
				// A null list keeps the previous count, which starts at 0.
				if (wbList != null) {
					weiboSize = wbList.size();
				}
				// A non-zero count shows the active state icon; zero shows the other one.
				if (weiboSize > 0) {
					iv_state.setImageResource(R.drawable.icon_dt_sh);
				} else {
					iv_state.setImageResource(R.drawable.icon_dt_sh_b);
				}
				isLoadingState = false;
				break;
			case 16:// 获取店铺攻略
				List<Album> albumList = (List<Album>) msg.obj;
				if (albumList != null) {
					albumSize = albumList.size();
				}
				if (albumSize > 0) {
					iv_album.setImageResource(R.drawable.icon_gl_sh);
				} else {
					iv_album.setImageResource(R.drawable.icon_gl_sh_b);
				}
				isLoadingAlbum = false;
				break;
			case 94:// 隐藏标签栏
				// Setting GONE after the slide keeps the bar from reappearing at its layout
				// position when the animation ends.
				tl_tab.setVisibility(View.GONE);
				isTabShow = false;
				break;
			case 93:// 显示标签栏
				tl_tab.setVisibility(View.VISIBLE);
				isTabShow = true;
				break;
			default:
				break;
			}
		}
	};

}
