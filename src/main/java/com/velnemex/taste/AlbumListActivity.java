/*
 * Shows two city-based lists that the user switches between: a grid of albums and a
 * pull-to-refresh list of weibo rankings. Each list is filled first from the local database and
 * then from paged network results. Background threads post their results to the one main-thread
 * handler by message code, and handleMessage updates the shared list fields, adapters, page
 * indices and loading flags. A tag popup sets tagId and tagName, which filter both lists, and
 * changing the tab, the tag or the saved city reloads the visible list with a filter action. Each
 * network page that has data for an init, refresh or more action is written back to the database.
 */
package com.velnemex.taste;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnemex.taste.adapter.AlbumListAdapter;
import com.velnemex.taste.adapter.TagAdapter;
import com.velnemex.taste.adapter.WeiboBangdanAdapter;
import com.velnemex.taste.common.UIHelper;
import com.velnemex.taste.db.DBUtil;
import com.velnemex.taste.entity.Album;
import com.velnemex.taste.entity.Tag;
import com.velnemex.taste.entity.Weibo;
import com.velnemex.taste.http.ServerUtil;
import com.velnemex.taste.http.thread.AlbumListThread;
import com.velnemex.taste.http.thread.WeiboListThread;
import com.velnemex.taste.ui.ToastUtil;
import com.velnemex.taste.util.PreferencesUtil;
import com.velnemex.taste.util.SystemUtil;
import com.velnemex.taste.widget.MyGridView;
import com.velnemex.taste.widget.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 专辑,微舌榜列表Activity
 */
public class AlbumListActivity extends SuperActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
        PullToRefreshListView.OnRefreshListener, AbsListView.OnScrollListener {

    private RelativeLayout rl_nav;

    private Button btn_l, btn_filter;

    private TextView tv_title;

    private View footerView, popupView;

    private TextView tv_more;

    private ProgressBar pb_more;

    private PullToRefreshListView lv_weibo;// 微舌榜列表

    private GridView gv_album; // 专辑列表

    private MyGridView gv_tag; // 专辑标签列表

    private FrameLayout fl_all;

    private CheckBox chk_all;

    /**
     * Starts as the literal shown on the filter button. The All choice later resets it from
     * R.string.all, and the weibo thread receives it as its tag filter, while the album thread
     * uses tagId instead.
     */
    private String tagName = "全部"; // 当前标签名称

    private AlbumListThread albumThread; // 专辑列表线程

    private WeiboListThread weiboThread; // 微舌列表线程

    private List<Album> albumList; // 专辑列表

    private List<Weibo> weiboList; // 微舌列表

    private List<Tag> tagList; // 专辑标签列表

    private AlbumListAdapter albumAdapter; // 专辑列表适配器

    private WeiboBangdanAdapter weiboAdapter; // 微舌列表适配器

    private TagAdapter tagAdapter; // 专辑标签列表适配器

    private PopupWindow popupWindow; // 标签

    /**
     * isAll is true while no single tag is chosen, and isTabRight is true while the weibo list is
     * showing. A loading flag is set when its thread starts and is cleared by the matching result
     * message (16 or 25) or by an init, refresh or filter request.
     */
    private boolean isAll = true, isTabRight, isLoadingAlbum, isLoadingWeibo;// 列表正在加载

    /**
     * albumIndex is the 1-based page last requested. The last-visible positions are recorded by
     * onScroll and compared in onScrollStateChanged to decide when to fetch the next page.
     */
    private int albumIndex = 1, albumLastVisibleItem, weiboLastVisibleItem;// 滚动到最后的Item

    private int weiboIndex = 1;

    /**
     * tagId 0 means all tags, as set by the All choice. cityId 0 means no city is saved, and in
     * that case onCreate loads no lists.
     */
    private int tagId, cityId;// 微舌标签ID，城市ID

    /**
     * Not changed in this code; it is passed to every weibo request.
     */
    private int searchWeiboScope = 1;// 微舌搜索范围

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        push(AlbumListActivity.this);
        MobclickAgent.onEvent(this, "AlbumListPage");
        MobclickAgent.onError(this);
        setContentView(R.layout.album_list);
        rl_nav = (RelativeLayout) findViewById(R.id.rl_nav);
        btn_l = (Button) findViewById(R.id.btn_nav_l);
        btn_filter = (Button) findViewById(R.id.btn_nav_r);
        tv_title = (TextView) findViewById(R.id.tv_nav_title);
        // The footer holds both the "more" text and the progress bar, and both loaders toggle
        // these while a page is loading.
        footerView = getLayoutInflater().inflate(R.layout.footerview, null);
        tv_more = (TextView) footerView.findViewById(R.id.tv_footerview_more);
        pb_more = (ProgressBar) footerView.findViewById(R.id.pb_footerview_more);
        gv_album = (GridView) findViewById(R.id.gv_album_list_album);
        lv_weibo = (PullToRefreshListView) findViewById(R.id.lv_album_list_weibo);
        btn_l.setVisibility(View.INVISIBLE);
        btn_filter.setText(tagName);
        tv_title.setText(getString(R.string.tab_title_album));
        lv_weibo.setHeadViewBackgroundColor(getResources().getColor(R.color.gray_custom2));
        lv_weibo.setBackgroundResource(R.drawable.bg_global);
        footerView.setBackgroundResource(R.drawable.bg_global);
        // Only the weibo adapter is attached here. The album adapter is created lazily when
        // message 73 or 16 first arrives.
        weiboList = weiboList == null ? new ArrayList<Weibo>() : weiboList;
        weiboAdapter = weiboAdapter == null ? new WeiboBangdanAdapter(this, weiboList, handler) : weiboAdapter;
        if (lv_weibo.getAdapter() == null) {
            lv_weibo.setAdapter(weiboAdapter);
        }
        // The footer is added at most once and as a non-selectable item, so taps on it reach
        // onClick through its own listener rather than onItemClick.
        if (lv_weibo.getFooterViewsCount() == 0) {
            lv_weibo.addFooterView(footerView, null, false);
        }
        btn_filter.setOnClickListener(this);
        gv_album.setOnItemClickListener(this);
        gv_album.setOnScrollListener(this);
        lv_weibo.setOnItemClickListener(this);
        lv_weibo.setOnRefreshListener(this);
        lv_weibo.setOnScrollListener(this);
        footerView.setOnClickListener(this);
        // Local and network tags load in parallel and may arrive in either order. Message 17
        // handling drops a still-pending 24 so that older cached tags cannot overwrite fresh ones.
        getLocalTag();
        getNetTag();
        // With no saved city (0), nothing is listed until onResume reads a different id. Otherwise
        // each list shows its cache first and is then replaced by network page 1.
        cityId = PreferencesUtil.getInstance(this).getPref().getInt("cityId", 0);
        if (cityId != 0) {
            getLocalAlbum();
            loadAlbumListViewData(UIHelper.LISTVIEW_ACTION_INIT);
            getLocalWeibo();
            loadWeiboListViewData(UIHelper.LISTVIEW_ACTION_INIT);
        }
    }

    /**
     * 查询本地专辑
     * 
     */
    private void getLocalAlbum() {
        new Thread() {
            @Override
            public void run() {
                // Runs off the main thread. The result is posted as message 73 even when null or
                // empty, and the handler then keeps the current list.
                List<Album> albumList = DBUtil.getInstance(AlbumListActivity.this).findLocalAlbumList(cityId);
                handler.obtainMessage(73, albumList).sendToTarget();
            }
        }.start();
    }

    /**
     * 查询本地微舌榜
     * 
     */
    private void getLocalWeibo() {
        new Thread() {
            @Override
            public void run() {
                List<Weibo> weiboList = DBUtil.getInstance(AlbumListActivity.this).findWeiboList("localweibo", cityId);
                handler.obtainMessage(75, weiboList).sendToTarget();
            }
        }.start();
    }

    /**
     * 重置专辑的页码
     * 
     */
    private void resetAlbumParams() {
        albumIndex = 1;
    }

    /**
     * 加载专辑列表数据
     * 
     * @param action
     *            加载数据的类型
     */
    private void loadAlbumListViewData(int action) {
        // When offline, only a toast is shown, and the page index and flags stay unchanged.
        if (SystemUtil.getInstance(this).checkConnection()) {
            // Init does not stop a running thread; it only resets the flag and the page to 1 so
            // that the request below is never skipped.
            if (action == UIHelper.LISTVIEW_ACTION_INIT) {
                isLoadingAlbum = false;
                resetAlbumParams();
            }
            if (action == UIHelper.LISTVIEW_ACTION_REFRESH) {
                isLoadingAlbum = false;
                // Interrupting the old thread and removing a queued 16 stops a stale page from
                // being applied after the fresh one.
                if (albumThread != null) {
                    albumThread.interrupt();
                    handler.removeMessages(16);
                }
                resetAlbumParams();
            }
            if (action == UIHelper.LISTVIEW_ACTION_FILTER) {
                isLoadingAlbum = false;
                if (albumThread != null) {
                    albumThread.interrupt();
                    handler.removeMessages(16);
                }
                // Filter also empties the grid right away, so items from the previous tag or city
                // disappear before the new results arrive.
                if (albumList != null) {
                    albumList.clear();
                }
                if (albumAdapter != null) {
                    albumAdapter.clear();
                }
                resetAlbumParams();
            }
            // Only a more request can arrive here with the flag still set, so scrolling again
            // during a load is ignored. Example: page 2 is shown, and more raises albumIndex to 3;
            // if page 3 comes back empty, message 16 lowers it back to 2.
            if (!isLoadingAlbum) {
                if (action == UIHelper.LISTVIEW_ACTION_MORE) {
                    isLoadingAlbum = false;
                    albumIndex++;
                }
                // Refresh has no footer spinner; every other action shows the progress bar in
                // place of the "more" text.
                if (action == UIHelper.LISTVIEW_ACTION_INIT || action == UIHelper.LISTVIEW_ACTION_FILTER || action == UIHelper.LISTVIEW_ACTION_MORE) {
                    tv_more.setVisibility(View.INVISIBLE);
                    pb_more.setVisibility(View.VISIBLE);
                }
                MobclickAgent.onEvent(this, "SVRSearchAlbum");
                // The flag is set before the thread starts, so repeated idle-scroll events cannot
                // start a second load.
                isLoadingAlbum = true;
                albumThread = new AlbumListThread(this, handler);
                albumThread.setParams(action, tagId, albumIndex);
                albumThread.start();
            }
        } else {
            ToastUtil.s(this, getString(R.string.net_error));
        }
    }

    /**
     * 重置微舌榜的页码
     */
    private void resetWeiboParams() {
        weiboIndex = 1;
    }

    /**
     * 加载微舌列表数据
     * 
     * @param action
     *            加载数据的类型
     */
    private void loadWeiboListViewData(int action) {
        if (SystemUtil.getInstance(this).checkConnection()) {
            // Same flow as the album loader, with message 25 and weiboIndex, plus the
            // pull-to-refresh header handling.
            if (action == UIHelper.LISTVIEW_ACTION_INIT) {
                isLoadingWeibo = false;
                resetWeiboParams();
            }
            if (action == UIHelper.LISTVIEW_ACTION_REFRESH) {
                isLoadingWeibo = false;
                if (weiboThread != null) {
                    weiboThread.interrupt();
                    handler.removeMessages(25);
                }
                resetWeiboParams();
            }
            if (action == UIHelper.LISTVIEW_ACTION_FILTER) {
                isLoadingWeibo = false;
                if (weiboThread != null) {
                    weiboThread.interrupt();
                    handler.removeMessages(25);
                }
                if (weiboList != null) {
                    weiboList.clear();
                }
                if (weiboAdapter != null) {
                    weiboAdapter.clear();
                }
                resetWeiboParams();
            }
            if (!isLoadingWeibo) {
                if (action == UIHelper.LISTVIEW_ACTION_MORE) {
                    isLoadingWeibo = false;
                    weiboIndex++;
                }
                if (action == UIHelper.LISTVIEW_ACTION_INIT || action == UIHelper.LISTVIEW_ACTION_FILTER || action == UIHelper.LISTVIEW_ACTION_MORE) {
                    tv_more.setVisibility(View.INVISIBLE);
                    pb_more.setVisibility(View.VISIBLE);
                }
                MobclickAgent.onEvent(this, "SVRSearchFeatureWB");
                isLoadingWeibo = true;
                weiboThread = new WeiboListThread(this, handler);
                // The weibo request takes the load action, the scope, the tag name and the page
                // number.
                weiboThread.setParams(action, searchWeiboScope, null, tagName, null, weiboIndex);
                weiboThread.start();
            }
        } else {
            ToastUtil.s(this, getString(R.string.net_error));
            // A refresh started by pulling must close its header even when offline, or the header
            // would stay in the refreshing state.
            if (action == UIHelper.LISTVIEW_ACTION_REFRESH) {
                lv_weibo.onRefreshComplete();
            }
        }
    }

    /**
     * 保存专辑到本地数据库
     * 
     * @param albumList
     *            专辑列表
     * @param isMore
     *            是否加载更多数据
     */
    private void saveLocalAlbum(final List<Album> albumList, final boolean isMore) {
        // Null or empty pages are not written, so the cache keeps the last data that had items.
        if (albumList != null && albumList.size() != 0) {
            new Thread() {
                @Override
                public void run() {
                    DBUtil.getInstance(AlbumListActivity.this).saveLocalAlbumList(albumList, cityId, isMore);
                }
            }.start();
        }
    }

    /**
     * 保存微舌榜到本地数据库
     * 
     * @param weiboList
     *            微舌列表
     * @param isMore
     *            是否加载更多数据
     */
    private void saveLocalWeibo(final List<Weibo> weiboList, final boolean isMore) {
        // Same rule as saveLocalAlbum: only non-empty pages are stored, tagged with the current
        // cityId.
        if (weiboList != null && weiboList.size() != 0) {
            new Thread() {
                @Override
                public void run() {
                    DBUtil.getInstance(AlbumListActivity.this).saveWeiboList("localweibo", weiboList, cityId, isMore);
                }
            }.start();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // On the first resume after onCreate the ids match, so nothing reloads. Only the visible
        // tab reloads on a city change; the other tab reloads with a filter action when it is
        // switched to.
        int newCityId = PreferencesUtil.getInstance(this).getPref().getInt("cityId", 0);
        if (newCityId != cityId) {
            cityId = newCityId;
            if (isTabRight) {
                getLocalWeibo();
                loadWeiboListViewData(UIHelper.LISTVIEW_ACTION_FILTER);
            } else {
                getLocalAlbum();
                loadAlbumListViewData(UIHelper.LISTVIEW_ACTION_FILTER);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        // The footer is shared by both lists, so isTabRight decides which list gets the next page.
        case R.id.fl_footerview: // 加载更多
            if (isTabRight) {
                loadWeiboListViewData(UIHelper.LISTVIEW_ACTION_MORE);
            } else {
                loadAlbumListViewData(UIHelper.LISTVIEW_ACTION_MORE);
            }
            break;
        case R.id.btn_nav_r: // 显示标签popuWindow
            showFilterPopupView();
            break;
        // The All choice clears any checked tag (-1), sets tagId to 0 and reloads the visible list
        // from page 1 with the filter action.
        case R.id.fl_popup_album_tag_all: // 标签全部
            popupWindow.dismiss();
            isAll = true;
            chk_all.setChecked(isAll);
            tagAdapter.setChecked(-1);
            tagAdapter.notifyDataSetChanged();
            tagId = 0;
            tagName = getString(R.string.all);
            btn_filter.setText(tagName);
            if (isTabRight) {
                loadWeiboListViewData(UIHelper.LISTVIEW_ACTION_FILTER);
            } else {
                loadAlbumListViewData(UIHelper.LISTVIEW_ACTION_FILTER);
            }
            break;
        default:
            break;
        }
    }

    /**
     * 显示Filter PopupWindow
     * 
     */
    private void showFilterPopupView() {
        // A new popup view and grid are inflated on every opening, so gv_tag, fl_all and chk_all
        // always refer to the latest popup.
        popupView = getLayoutInflater().inflate(R.layout.popup_album_tag, null);
        gv_tag = (MyGridView) popupView.findViewById(R.id.gv_popup_album_tag);
        fl_all = (FrameLayout) popupView.findViewById(R.id.fl_popup_album_tag_all);
        chk_all = (CheckBox) popupView.findViewById(R.id.chk_popup_album_tag_all);
        chk_all.setChecked(isAll);
        fl_all.setOnClickListener(this);
        popupWindow = new PopupWindow(popupView, android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.FILL_PARENT, true);
        // A background drawable is set so that the focusable popup can be dismissed by touching
        // outside it or by the back key.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAsDropDown(rl_nav);
        popupWindow.update();
        // Must run after gv_tag is assigned above, because initTagList attaches the adapter to it.
        initTagList();
    }

    /**
     * 初始化专辑标签列表
     * 
     */
    private void initTagList() {
        // The tag adapter is created once; each opening, and each new tagList once it exists, gives
        // it the tagList known now, with the chosen tag checked.
        tagAdapter = tagAdapter == null ? new TagAdapter(this, tagList, handler) : tagAdapter;
        // The checked position stays -1 when All is chosen, when tagList is null or when tagId is
        // not found. Example: tagId 7 at position 3 gives checked 3. Callers must have opened the
        // popup once, because gv_tag is set only there; the handler ensures this by checking
        // tagAdapter first.
        int checked = -1;
        for (int i = 0; !isAll && tagList != null && i < tagList.size(); i++) {
            if (tagList.get(i).getTagId() == tagId) {
                checked = i;
            }
        }
        tagAdapter.setList(tagList);
        tagAdapter.setChecked(checked);
        tagAdapter.notifyDataSetChanged();
        // A new popup grid has no adapter, so the shared adapter is attached again on each
        // opening.
        if (gv_tag.getAdapter() == null) {
            gv_tag.setAdapter(tagAdapter);
        }
    }

    /**
     * 查询本地专辑标签列表
     * 
     */
    private void getLocalTag() {
        new Thread() {
            @Override
            public void run() {
                // Posted as message 24. Whatever the database returns, including null, replaces
                // tagList when handled.
                List<Tag> tagList = DBUtil.getInstance(AlbumListActivity.this).findTagList();
                handler.obtainMessage(24, tagList).sendToTarget();
            }
        }.start();
    }

    /**
     * 请求专辑标签数据
     * 
     */
    private void getNetTag() {
        // Posted as message 17. Only a non-empty server result replaces the tags and is saved.
        if (SystemUtil.getInstance(this).checkConnection()) {
            new Thread() {
                @Override
                public void run() {
                    List<Tag> tagList = ServerUtil.getInstance(AlbumListActivity.this).getAlbumTag();
                    handler.obtainMessage(17, tagList).sendToTarget();
                }
            }.start();
        } else {
            ToastUtil.s(this, getString(R.string.net_error));
        }
    }

    /**
     * 保存专辑标签列表到本地数据库
     * 
     * @param tagList
     *            标签列表
     */
    private void saveLocalTag(final List<Tag> tagList) {
        // An empty or null tag list is never saved, so the last stored tags stay available
        // offline.
        if (tagList != null && tagList.size() != 0) {
            new Thread() {
                @Override
                public void run() {
                    DBUtil.getInstance(AlbumListActivity.this).saveTagList(tagList);
                }
            }.start();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
        switch (adapterView.getId()) {
        case R.id.gv_album_list_album: // 专辑
            if (albumList != null && albumList.size() != 0) {
                // Grid positions are offset by 2, so positions 0 and 1 open nothing. Example with
                // 5 albums (odd count): index 5 is ignored and index 6 loads more. With 4 albums
                // (even count), index 4 loads more.
                int index = position - 2;
                if (index >= 0) {
                    int count = albumList.size();
                    if (count % 2 != 0 && index == count) {
                        return;
                    }
                    if (count % 2 == 0 && index == count || count % 2 != 0 && index == count + 1) {
                        loadAlbumListViewData(UIHelper.LISTVIEW_ACTION_MORE);
                        return;
                    }
                    Album album = albumList.get(index);
                    if (album != null) {
                        // Albums of type 2 only show a toast and open nothing.
                        if (album.getAlbumType() == 2) {
                            ToastUtil.s(this, getString(R.string.album_not_allow));
                            return;
                        }
                        // The tapped album is written to the database before its detail screen
                        // opens with the album id.
                        saveAlbumToLocal(album);
                        startActivity(new Intent(this, AlbumDetailActivity.class).putExtra("albumId", album.getAlbumId()));
                        parentToRight();
                    }
                }
            }
            break;
        case R.id.lv_album_list_weibo: // 微舌榜
            if (weiboList != null && weiboList.size() != 0) {
                // Uses the same offset of 2 as the grid. The shop list opens in map mode with the
                // weibo's id and title.
                int index = position - 2;
                if (index >= 0) {
                    Weibo weibo = weiboList.get(index);
                    if (weibo != null) {
                        startActivity(new Intent(this, SubShopListActivity.class).putExtra(
                                "weiboId", weibo.getWeiboId()).putExtra("title", weibo.getTitle()).putExtra("isMapMode", true));
                        parentToRight();
                    }
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * 保存专辑
     * 
     * @param album
     */
    private void saveAlbumToLocal(final Album album) {
        new Thread() {
            @Override
            public void run() {
                // The tapped album is stored under the current city on a background thread,
                // without blocking the screen change.
                DBUtil.getInstance(AlbumListActivity.this).saveAlbum(album, cityId);
            }
        }.start();
    }

    @Override
    public void onRefresh() {
        // A pull on the weibo list always requests a refresh of that list, whichever tab is set.
        loadWeiboListViewData(UIHelper.LISTVIEW_ACTION_REFRESH);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (view.getId() == R.id.gv_album_list_album) {
            // Example: first visible 10 and 6 visible gives 15 as the last visible position.
            albumLastVisibleItem = firstVisibleItem + visibleItemCount - 1;
        }
        if (view.getId() == R.id.lv_album_list_weibo) {
            // The pull-to-refresh list receives the scroll events as well, since this activity is
            // its scroll listener.
            lv_weibo.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            weiboLastVisibleItem = firstVisibleItem + visibleItemCount - 1;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (view.getId() == R.id.gv_album_list_album) {
            if (albumAdapter == null) {
                return;
            }
            // More albums load only when scrolling stops with the adapter's last item visible.
            // Example: with 20 items, a last visible position of 19 triggers the load.
            if (albumLastVisibleItem == albumAdapter.getCount() - 1 && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                loadAlbumListViewData(UIHelper.LISTVIEW_ACTION_MORE);
            }
        }
        if (view.getId() == R.id.lv_album_list_weibo) {
            lv_weibo.onScrollStateChanged(view, scrollState);
            if (weiboAdapter == null) {
                return;
            }
            // Here the test is the last visible position minus 1 against the adapter count.
            // Example: with 20 items, a last visible position of 21 triggers the load.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && weiboLastVisibleItem - 1 == weiboAdapter.getCount()) {
                loadWeiboListViewData(UIHelper.LISTVIEW_ACTION_MORE);
            }
        }
    }

    /**
     * Created as a field during construction, so it runs on the main thread. All list fields and
     * views are changed only here or in main-thread callbacks, while the worker threads just post
     * results. For messages 16 and 25 the load action is read from arg1.
     */
    private Handler handler = new Handler() {
        @Override
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 24: // 本地标签
                // Unlike message 17, this replaces tagList even with a null or empty result.
                tagList = (List<Tag>) msg.obj;
                if (tagAdapter != null) { // 弹出框已打开过时，更新其标签
                    initTagList();
                }
                break;
            case 17: // 网络标签
                List<Tag> tempTagList = (List<Tag>) msg.obj;
                // 不为空时，更新标签列表并保存到本地
                if (tempTagList != null && tempTagList.size() != 0) {
                    handler.removeMessages(24); // 尚未处理的本地标签较旧，不再覆盖
                    tagList = tempTagList;
                    saveLocalTag(tagList);
                    if (tagAdapter != null) { // 弹出框已打开过时，更新其标签
                        initTagList();
                    }
                }
                break;
            case 74: // 选中标签
                // Message 74 is handled only after the popup has been shown, because popupWindow
                // and chk_all are used. msg.obj is an Integer index into tagList.
                popupWindow.dismiss();
                isAll = false;
                chk_all.setChecked(isAll);
                int index = (Integer) msg.obj;
                tagId = tagList.get(index).getTagId();
                tagName = tagList.get(index).getTagName();
                btn_filter.setText(tagName);
                if (isTabRight) {
                    loadWeiboListViewData(UIHelper.LISTVIEW_ACTION_FILTER);
                } else {
                    loadAlbumListViewData(UIHelper.LISTVIEW_ACTION_FILTER);
                }
                break;
            case 73: // 本地专辑
                // Creates and attaches the album adapter if no network page has done so yet. An
                // empty cache leaves whatever is shown unchanged.
                albumList = albumList == null ? new ArrayList<Album>() : albumList;
                albumAdapter = albumAdapter == null ? new AlbumListAdapter(AlbumListActivity.this, albumList, handler) : albumAdapter;
                if (gv_album.getAdapter() == null) {
                    gv_album.setAdapter(albumAdapter);
                }
                List<Album> localAlbumList = (List<Album>) msg.obj;
                if (localAlbumList != null && localAlbumList.size() != 0) {
                    albumList = localAlbumList;
                    albumAdapter.setList(albumList);
                    albumAdapter.notifyDataSetChanged();
                }
                break;
            case 75: // 本地微舌榜
                weiboList = weiboList == null ? new ArrayList<Weibo>() : weiboList;
                weiboAdapter = weiboAdapter == null ? new WeiboBangdanAdapter(AlbumListActivity.this, weiboList, handler) : weiboAdapter;
                if (lv_weibo.getAdapter() == null) {
                    lv_weibo.setAdapter(weiboAdapter);
                }
                List<Weibo> localWeiboList = (List<Weibo>) msg.obj;
                if (localWeiboList != null && localWeiboList.size() != 0) {
                    weiboList = localWeiboList;
                    weiboAdapter.setList(weiboList);
                    // The cached weibo list is passed to the adapter with the init action.
                    weiboAdapter.setMap(UIHelper.LISTVIEW_ACTION_INIT);
                    weiboAdapter.notifyDataSetChanged();
                }
                break;
            case 16: // 网络专辑
                albumList = albumList == null ? new ArrayList<Album>() : albumList;
                albumAdapter = albumAdapter == null ? new AlbumListAdapter(AlbumListActivity.this, albumList, handler) : albumAdapter;
                if (gv_album.getAdapter() == null) {
                    gv_album.setAdapter(albumAdapter);
                }
                List<Album> tempAlbumList = (List<Album>) msg.obj;
                // Only init and refresh pages are cached as a fresh list (isMore false); filter
                // pages are not saved.
                if (msg.arg1 == UIHelper.LISTVIEW_ACTION_INIT || msg.arg1 == UIHelper.LISTVIEW_ACTION_REFRESH) {
                    saveLocalAlbum(tempAlbumList, false);
                }
                if (msg.arg1 == UIHelper.LISTVIEW_ACTION_INIT || msg.arg1 == UIHelper.LISTVIEW_ACTION_REFRESH || msg.arg1 == UIHelper.LISTVIEW_ACTION_FILTER) {
                    // A cached list not yet shown is older than a page with data, so it is dropped.
                    if (tempAlbumList != null && tempAlbumList.size() != 0) {
                        handler.removeMessages(73);
                    }
                    // For init, refresh and filter the page replaces the list even when it is null
                    // or empty, which clears the grid.
                    albumList = tempAlbumList;
                    albumAdapter.setList(albumList);
                    albumAdapter.notifyDataSetChanged();
                }
                // After a filter the grid scrolls back to the top, so the first new item is in
                // view.
                if (msg.arg1 == UIHelper.LISTVIEW_ACTION_FILTER && albumList != null) {
                    gv_album.setSelection(0);
                }
                if (msg.arg1 == UIHelper.LISTVIEW_ACTION_MORE) {
                    // More pages are cached with isMore true.
                    saveLocalAlbum(tempAlbumList, true);
                    // When nothing was shown, the new page becomes the list; otherwise it is appended.
                    if (albumList == null || albumList.size() == 0) {
                        albumList = tempAlbumList;
                    } else if (tempAlbumList != null && tempAlbumList.size() > 0) {
                        albumList.addAll(tempAlbumList);
                    }
                    albumAdapter.setList(albumList);
                    albumAdapter.notifyDataSetChanged();
                    // An empty more page undoes the increment made in loadAlbumListViewData, so
                    // the next request asks for the same page again.
                    if (tempAlbumList == null || tempAlbumList.size() == 0) {
                        albumIndex--;
                    }
                }
                // Runs for every action, so a finished load, with or without data, always ends the
                // loading state and restores the footer text.
                isLoadingAlbum = false;
                tv_more.setVisibility(View.VISIBLE);
                pb_more.setVisibility(View.INVISIBLE);
                // An empty or null page shows a no-data toast for any action.
                if (tempAlbumList == null || tempAlbumList.size() == 0) {
                    ToastUtil.s(AlbumListActivity.this, getString(R.string.no_data));
                }
                break;
            case 25: // 网络微舌榜
                // Mirrors message 16 for the weibo list, with the addition of the pull-to-refresh
                // header and the adapter's map setting.
                weiboList = weiboList == null ? new ArrayList<Weibo>() : weiboList;
                weiboAdapter = weiboAdapter == null ? new WeiboBangdanAdapter(AlbumListActivity.this, weiboList, handler) : weiboAdapter;
                if (lv_weibo.getAdapter() == null) {
                    lv_weibo.setAdapter(weiboAdapter);
                }
                List<Weibo> tempWeiboList = (List<Weibo>) msg.obj;
                if (msg.arg1 == UIHelper.LISTVIEW_ACTION_INIT || msg.arg1 == UIHelper.LISTVIEW_ACTION_REFRESH) {
                    saveLocalWeibo(tempWeiboList, false);
                }
                if (msg.arg1 == UIHelper.LISTVIEW_ACTION_INIT || msg.arg1 == UIHelper.LISTVIEW_ACTION_REFRESH || msg.arg1 == UIHelper.LISTVIEW_ACTION_FILTER) {
                    // A cached list not yet shown is older than a page with data, so it is dropped.
                    if (tempWeiboList != null && tempWeiboList.size() != 0) {
                        handler.removeMessages(75);
                    }
                    weiboList = tempWeiboList;
                    weiboAdapter.setList(weiboList);
                    weiboAdapter.setMap(msg.arg1);
                    weiboAdapter.notifyDataSetChanged();
                }
                // Closes the refreshing header that was opened by onRefresh.
                if (msg.arg1 == UIHelper.LISTVIEW_ACTION_REFRESH) {
                    lv_weibo.onRefreshComplete();
                }
                if (msg.arg1 == UIHelper.LISTVIEW_ACTION_FILTER && weiboList != null) {
                    lv_weibo.setSelection(0);
                }
                if (msg.arg1 == UIHelper.LISTVIEW_ACTION_MORE) {
                    saveLocalWeibo(tempWeiboList, true);
                    // An empty list takes the new page as is; otherwise a non-empty page is
                    // appended to the current list.
                    if (weiboList == null || weiboList.size() == 0) {
                        weiboList = tempWeiboList;
                    } else if (tempWeiboList != null && tempWeiboList.size() > 0) {
                        weiboList.addAll(tempWeiboList);
                    }
                    weiboAdapter.setList(weiboList);
                    weiboAdapter.setMap(msg.arg1);
                    weiboAdapter.notifyDataSetChanged();
                    // An empty more page lowers weiboIndex back to the last page that had data.
                    if (tempWeiboList == null || tempWeiboList.size() == 0) {
                        weiboIndex--;
                    }
                }
                isLoadingWeibo = false;
                tv_more.setVisibility(View.VISIBLE);
                pb_more.setVisibility(View.INVISIBLE);
                if (tempWeiboList == null || tempWeiboList.size() == 0) {
                    ToastUtil.s(AlbumListActivity.this, getString(R.string.no_data));
                }
                break;
            case 91: // 切换专辑/微舌榜
                // msg.obj is a Boolean; true shows the weibo list and hides the grid. Switching
                // always reloads the chosen list from page 1 with the current tag and city through
                // the filter action, which first empties it.
                isTabRight = (Boolean) msg.obj;
                if (isTabRight) {
                    lv_weibo.setVisibility(View.VISIBLE);
                    gv_album.setVisibility(View.GONE);
                    if (weiboAdapter != null) {
                        weiboAdapter.notifyDataSetChanged();
                    }
                    loadWeiboListViewData(UIHelper.LISTVIEW_ACTION_FILTER);
                } else {
                    lv_weibo.setVisibility(View.GONE);
                    gv_album.setVisibility(View.VISIBLE);
                    if (albumAdapter != null) {
                        albumAdapter.notifyDataSetChanged();
                    }
                    loadAlbumListViewData(UIHelper.LISTVIEW_ACTION_FILTER);
                }
                break;
            default:
                break;
            }
        }
    };

}
