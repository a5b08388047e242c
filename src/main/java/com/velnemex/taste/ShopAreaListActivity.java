/*
 * Shows the shops of one area, chosen by the areaId and names in the launching Intent, as a paged
 * list. The list can be pulled to refresh, extended from its footer or by scrolling to the end,
 * and filtered by a category or main tag picked in a popup or by a featured/all switch. Every load
 * goes through loadListViewData, which starts a ShopListThread with the current page index,
 * category name, area and scope. The handler's case 7 takes shop results, with the load type in
 * arg1, and replaces or extends list. Categories are read from the local database and the server
 * on separate threads, reach the handler as messages 76 and 77, and fill the popup grid.
 */
package com.velnemex.taste;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnemex.taste.adapter.CateTagAdapter;
import com.velnemex.taste.adapter.CateTypeAdapter;
import com.velnemex.taste.adapter.ShopListAdapter;
import com.velnemex.taste.common.Constants;
import com.velnemex.taste.common.UIHelper;
import com.velnemex.taste.db.DBUtil;
import com.velnemex.taste.entity.Cate;
import com.velnemex.taste.entity.Shop;
import com.velnemex.taste.http.ServerUtil;
import com.velnemex.taste.http.thread.ShopListThread;
import com.velnemex.taste.ui.ToastUtil;
import com.velnemex.taste.util.PreferencesUtil;
import com.velnemex.taste.util.SystemUtil;
import com.velnemex.taste.widget.MyGridView;
import com.velnemex.taste.widget.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class ShopAreaListActivity extends SuperActivity implements android.view.View.OnClickListener, AdapterView.OnItemClickListener, PullToRefreshListView.OnRefreshListener, AbsListView.OnScrollListener {
    /**
     * 导航条
     */
    private RelativeLayout rl_nav;
    /**
     * 返回按钮
     */
    private Button btn_back;
    /**
     * 标签筛选按钮
     */
    private Button btn_filter;
    /**
     * 导航条标题
     */
    private TextView tv_title;
    /**
     * Category grid in the filter popup, filled from cateList; it is looked up again from
     * popupView each time the popup opens.
     */
    private MyGridView gv_cateType;
    /**
     * Main tag grid in the popup; case 78 uses its positions as indexes into Constants.CATES_MAIN.
     */
    private MyGridView gv_cateTag;
    /**
     * Bottom bar that shows the area label; made visible in onCreate.
     */
    private RelativeLayout rl_loc;
    private TextView tv_addr;
    /**
     * 加载动画
     */
    private FrameLayout fl_loadview;
    /**
     * 商家列表视图
     */
    private PullToRefreshListView lv_shop;
    /**
     * Created on the first shop result and then kept; later results are handed to it with setList.
     */
    private ShopListAdapter adapter;
    /**
     * 加载数据的标签
     */
    private boolean isLoading;
    /**
     * Latest loader thread, kept so that refresh and filter loads can interrupt it before starting
     * another.
     */
    private ShopListThread thread;
    /**
     * Shops shown so far: replaced on first load, refresh and filter, and appended to on
     * load-more.
     */
    private List<Shop> list;
    /**
     * 加载更多的视图
     */
    private View footerView;
    /**
     * Footer text, shown while idle and swapped for pb_more while a page loads.
     */
    private TextView tv_more;
    private ProgressBar pb_more;
    /**
     * 查询类型
     */
    private int searchType;
    /**
     * Position checked in the category grid, or -1 when nothing is checked or a main tag was
     * chosen; it starts from the cateIndex extra.
     */
    private int cateIndex;
    /**
     * 筛选条件 :0-所有商家,1 -精选商家
     */
    private int resultScope;
    /**
     * 城区Id
     */
    private int areaId;
    /**
     * Category or tag name sent with each request; it starts as the first main tag.
     */
    private String cateName;
    private String subAreaName;
    private String areaName;
    /**
     * 页码
     */
    private int index;
    /**
     * 列表最后一个可见项的索引
     */
    private int lastVisibleItem;
    /**
     * PopupWindow
     */
    private View popupView;
    /**
     * A new popup is built on each opening, so cases 78 and 79 dismiss the one shown last.
     */
    private PopupWindow popupWindow;
    private CateTypeAdapter cateTypeAdapter;
    private CateTagAdapter cateTagAdapter;
    /**
     * Stays null until local or online categories arrive, so the popup can open with no
     * categories.
     */
    private List<Cate> cateList;
    /**
     * Sent with every request together with insideRadius, which is left at 0.
     */
    private int outsideRadius = 2000;
    private int insideRadius;

    public ShopAreaListActivity() {
        /**
         * 默认加载第一页数据
         */
        index = 1;
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the main thread, so every case can touch views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 商家列表数据返回
                case 7:
                    // Hides the full-screen loader that a first load shows.
                    if (fl_loadview.isShown())
                        fl_loadview.setVisibility(View.GONE);
                    if (!lv_shop.isShown())
                        lv_shop.setVisibility(View.VISIBLE);
                    list = list == null ? new ArrayList<Shop>() : list;
                    // Built on the first result only; the zero coordinates are passed as they
                    // stand.
                    adapter = adapter == null ? new ShopListAdapter(ShopAreaListActivity.this, list, searchType, 0.0, 0.0, resultScope, handler) : adapter;
                    if (lv_shop.getAdapter() == null) {
                        lv_shop.setAdapter(adapter);
                    }
                    // The page in obj may be null or empty; the toast below reports either case.
                    @SuppressWarnings("unchecked") List<Shop> tempList = (List<Shop>) msg.obj;
                    /**
                     * 首次加载、下拉刷新、刷新之后替换列表数据
                     */
                    if (msg.arg1 == UIHelper.LISTVIEW_ACTION_INIT || msg.arg1 == UIHelper.LISTVIEW_ACTION_REFRESH || msg.arg1 == UIHelper.LISTVIEW_ACTION_FILTER) {
                        // First load, refresh and filter all discard the old rows and show this
                        // page alone.
                        list = tempList;
                        adapter.setList(list, resultScope);
                        adapter.notifyDataSetChanged();
                    }
                    /**
                     * 下拉刷新数据
                     */
                    if (msg.arg1 == UIHelper.LISTVIEW_ACTION_REFRESH) {
                        lv_shop.onRefreshComplete();
                    }
                    // A filter result scrolls back to the top.
                    if (msg.arg1 == UIHelper.LISTVIEW_ACTION_FILTER) {
                        if (list != null)
                            lv_shop.setSelection(0);
                    }
                    /**
                     * 滚动到底部之后追加数据
                     */
                    if (msg.arg1 == UIHelper.LISTVIEW_ACTION_MORE) {
                        // With nothing shown yet the page becomes the whole list; otherwise only a
                        // non-empty page is appended.
                        if (list == null || list.size() == 0) {
                            list = tempList;
                        } else if (list != null && list.size() != 0 && tempList != null && tempList.size() > 0) {
                            list.addAll(tempList);
                        }
                        adapter.setList(list, resultScope);
                        adapter.notifyDataSetChanged();
                        // An empty page undoes the increment made before the request: with index
                        // at 3 and no rows back, index returns to 2, and the next load-more asks
                        // for page 3 again.
                        if (tempList == null || tempList.size() == 0) {
                            index--;
                        }
                    }
                    /**
                     * 初始化加载数据的标签
                     */
                    isLoading = false;
                    /**
                     * 显示加载更多的提示标签
                     */
                    tv_more.setVisibility(View.VISIBLE);
                    pb_more.setVisibility(View.INVISIBLE);
                    // An empty load-more means the end was reached; any other empty load means
                    // there is no data at all.
                    if (tempList == null || tempList.size() == 0) {
                        if (msg.arg1 == UIHelper.LISTVIEW_ACTION_MORE) {
                            ToastUtil.s(ShopAreaListActivity.this, getString(R.string.no_more));
                        } else {
                            ToastUtil.s(ShopAreaListActivity.this, getString(R.string.no_data));
                        }
                    }
                    /**
                     * 首次加载之后添加滚动到底部加载数据的视图
                     */
                    if (tempList != null && tempList.size() != 0 && lv_shop.getFooterViewsCount() == 0) {
                        // Added once, after the first non-empty page, and marked not selectable,
                        // so taps reach it only through its own click listener.
                        lv_shop.addFooterView(footerView, null, false);
                    }
                    break;
                // 本地分类数据返回
                case 76:
                    // The local categories are taken only while no online ones have come.
                    cateList = null == cateList ? (List<Cate>) msg.obj : cateList;
                    break;
                // 网络分类数据返回
                case 77:
                    List<Cate> tempCateList = (List<Cate>) msg.obj;
                    // A null or empty online list keeps whatever is loaded, including a local one;
                    // a non-empty list replaces it and is written back to the database.
                    if (tempCateList != null && tempCateList.size() != 0) {
                        cateList = tempCateList;
                        saveLocalCate(cateList);
                    }
                    break;
                // 选中主分类标签
                case 78:
                    // obj holds the tapped position in the main tag grid.
                    popupWindow.dismiss();
                    int tagPosition = (Integer) msg.obj;
                    // Tag and category choices exclude each other: picking a tag unchecks the
                    // category grid and sets cateIndex to -1.
                    cateTypeAdapter.setChecked(-1);
                    cateTypeAdapter.notifyDataSetChanged();
                    cateTagAdapter.setChecked(tagPosition);
                    cateTagAdapter.notifyDataSetChanged();
                    cateIndex = -1;
                    cateName = Constants.CATES_MAIN[tagPosition];
                    btn_filter.setText(cateName);
                    // A filter load clears the rows and starts again from page 1.
                    loadListViewData(UIHelper.LISTVIEW_ACTION_FILTER);
                    break;
                // 选中分类
                case 79:
                    popupWindow.dismiss();
                    int catePosition = (Integer) msg.obj;
                    // Picking a category unchecks the tag grid, the mirror of case 78.
                    cateTagAdapter.setChecked(-1);
                    cateTagAdapter.notifyDataSetChanged();
                    cateTypeAdapter.setChecked(catePosition);
                    cateTypeAdapter.notifyDataSetChanged();
                    cateIndex = catePosition;
                    // The position is in the list that the grid shows, which may be older than
                    // cateList.
                    cateName = ((Cate) cateTypeAdapter.getItem(catePosition)).getName();
                    btn_filter.setText(cateName);
                    loadListViewData(UIHelper.LISTVIEW_ACTION_FILTER);
                    break;
                // 切换筛选条件
                case 91:
                    // obj holds the checked radio button id; any other id leaves resultScope
                    // unchanged but still reloads.
                    int checkedId = (Integer) msg.obj;
                    switch (checkedId) {
                        case R.id.rbtn_shop_list_item_top_jx:
                            resultScope = 1;
                            break;
                        case R.id.rbtn_shop_list_item_top_all:
                            resultScope = 0;
                            break;
                    }
                    loadListViewData(UIHelper.LISTVIEW_ACTION_FILTER);
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        push(this);
        MobclickAgent.onEvent(this, "ShopList");
        MobclickAgent.onError(this);
        setContentView(R.layout.shop_list);
        rl_nav = (RelativeLayout) this.findViewById(R.id.rl_nav);
        btn_back = (Button) this.findViewById(R.id.btn_nav_l);
        btn_filter = (Button) this.findViewById(R.id.btn_nav_r);
        tv_title = (TextView) this.findViewById(R.id.tv_nav_title);
        fl_loadview = (FrameLayout) this.findViewById(R.id.fl_loadview);
        lv_shop = (PullToRefreshListView) this.findViewById(R.id.lv_shop);
        footerView = this.getLayoutInflater().inflate(R.layout.footerview, null);
        tv_more = (TextView) footerView.findViewById(R.id.tv_footerview_more);
        pb_more = (ProgressBar) footerView.findViewById(R.id.pb_footerview_more);
        rl_loc = (RelativeLayout) this.findViewById(R.id.rl_shop_list_bottom);
        tv_addr = (TextView) this.findViewById(R.id.tv_shop_list_bottom_l);
        btn_back.setBackgroundResource(R.drawable.bg_btn_back);
        tv_title.setText(getString(R.string.nav_title_area));
        btn_back.setOnClickListener(this);
        btn_filter.setOnClickListener(this);
        lv_shop.setOnItemClickListener(this);
        lv_shop.setOnRefreshListener(this);
        lv_shop.setOnScrollListener(this);
        footerView.setOnClickListener(this);
        //设置view显示值
        Intent intent = this.getIntent();
        // Missing extras fall back to searchType 0, cateIndex -1, areaId 0 and null names.
        searchType = intent.hasExtra("searchType") ? intent.getIntExtra("searchType", 0) : 0;
        cateIndex = intent.hasExtra("cateIndex") ? intent.getIntExtra("cateIndex", -1) : -1;
        areaId = intent.hasExtra("areaId") ? intent.getIntExtra("areaId", 0) : 0;
        areaName = intent.hasExtra("areaName") ? intent.getStringExtra("areaName") : null;
        subAreaName = intent.hasExtra("subAreaName") ? intent.getStringExtra("subAreaName") : null;
        cateName = Constants.CATES_MAIN[0];
        btn_filter.setText(cateName);
        rl_loc.setVisibility(View.VISIBLE);
        // Whichever names exist are shown, joined with a dash when both do: areaName A and
        // subAreaName B give A-B.
        if (areaName != null && subAreaName == null) {
            tv_addr.setText(areaName);
        } else if (areaName == null && subAreaName != null) {
            tv_addr.setText(subAreaName);
        } else if (areaName != null && subAreaName != null) {
            tv_addr.setText(areaName + "-" + subAreaName);
        } else {
            tv_addr.setText("未知商区商圈");
        }
        // The first load asks for scope 1; case 91 switches between 1 and 0.
        resultScope = 1;
        //获取分类数据
        getLocalCate();
        // Both category loads run alongside the shop load below, and their results reach the
        // handler in no fixed order.
        getNetCate();
        //加载列表数据
        loadListViewData(UIHelper.LISTVIEW_ACTION_INIT);
    }

    /**
     * 从本地数据库加载分类信息
     */
    private void getLocalCate() {
        // The category key is the stored cityId plus 100: city 5 gives 105, and a missing city
        // gives 99.
        final int cityId = PreferencesUtil.getInstance(ShopAreaListActivity.this).getPref().getInt("cityId", -1) + 100;
        new Thread() {
            @Override
            public void run() {
                List<Cate> cateList = DBUtil.getInstance(ShopAreaListActivity.this).findCateList(cityId);
                // Case 76 keeps this list only if no online list has arrived first.
                handler.obtainMessage(76, cateList).sendToTarget();
            }
        }.start();
    }

    /**
     * 从网络获取分类信息
     */
    private void getNetCate() {
        // Only starts a request when a connection is available.
        if (SystemUtil.getInstance(ShopAreaListActivity.this).checkConnection()) {
            new Thread() {
                @Override
                public void run() {
                    List<Cate> cateList = ServerUtil.getInstance(ShopAreaListActivity.this).getChannelList();
                    // Case 77 takes the server's list and saves it if it is not empty.
                    handler.obtainMessage(77, cateList).sendToTarget();
                }
            }.start();
        } else {
            // No request is made, so a pulled header is closed here.
            lv_shop.onRefreshComplete();
            ToastUtil.s(ShopAreaListActivity.this, getString(R.string.net_error));
        }
    }

    /**
     * 保存分类信息到本地数据库
     *
     * @param cateList
     */
    private void saveLocalCate(final List<Cate> cateList) {
        if (cateList != null && cateList.size() != 0) {
            // Same key formula as getLocalCate, so the saved list is found on the next read for
            // the same city.
            final int cityId = PreferencesUtil.getInstance(ShopAreaListActivity.this).getPref().getInt("cityId", -1) + 100;
            new Thread() {
                @Override
                public void run() {
                    DBUtil.getInstance(ShopAreaListActivity.this).saveCateList(cateList, cityId);
                }
            }.start();
        }
    }

    /**
     * 加载商家列表数据
     *
     * @param loadDataType 1首次加载，2下拉刷新，3刷新，4加载更多
     */
    private void loadListViewData(int loadDataType) {
        // When offline, only a toast is shown; no thread starts and isLoading stays as it was.
        if (SystemUtil.getInstance(this).checkConnection()) {
            //强制重新刷新列表数据,显示加载动画
            if (loadDataType == UIHelper.LISTVIEW_ACTION_INIT) {
                // A first load hides the list behind the full-screen loader until case 7 runs.
                fl_loadview.setVisibility(View.VISIBLE);
                lv_shop.setVisibility(View.GONE);
                // INIT, REFRESH and FILTER clear isLoading, so they always start a new thread,
                // even while one runs; only MORE is held back by the flag.
                isLoading = false;
                resetParams();
            }
            //下拉刷新视图显示
            if (loadDataType == UIHelper.LISTVIEW_ACTION_REFRESH) {
                isLoading = false;
                if (thread != null) {
                    // The old thread is interrupted before a new one replaces it in thread.
                    thread.interrupt();
                }
                resetParams();
            }
            //刷新,第二次加载list数据之前清空list
            if (loadDataType == UIHelper.LISTVIEW_ACTION_FILTER) {
                //隐藏下拉刷新
                lv_shop.onRefreshComplete();
                isLoading = false;
                if (thread != null) {
                    thread.interrupt();
                }
                if (list != null) {
                    // Clears the shown rows at once so old results disappear while the filtered
                    // page loads.
                    list.clear();
                }
                if (adapter != null) {
                    adapter.clear();
                }
                resetParams();
            }
            // MORE gets past here only when no load is pending, so a second scroll or footer tap
            // during a load is dropped.
            if (!isLoading) {
                if (loadDataType == UIHelper.LISTVIEW_ACTION_MORE) {
                    isLoading = false;
                    // Moves to the next page; case 7 undoes this if the page comes back empty.
                    index++;
                }
                //首次加载、刷新或加载更多时，显示加载进度条
                if (loadDataType == UIHelper.LISTVIEW_ACTION_INIT || loadDataType == UIHelper.LISTVIEW_ACTION_FILTER || loadDataType == UIHelper.LISTVIEW_ACTION_MORE) {
                    tv_more.setVisibility(View.INVISIBLE);
                    pb_more.setVisibility(View.VISIBLE);
                }
                MobclickAgent.onEvent(this, "SVRSearchShop");
                // Set before the thread starts, so MORE calls that arrive before case 7 clears it
                // are ignored.
                isLoading = true;
                thread = new ShopListThread(this, handler);
                // The load type travels with the request so case 7 knows how to merge; page index,
                // category name, area, scope and the two radii come from fields, and the remaining
                // arguments are fixed here.
                thread.setParams(loadDataType, searchType, 0, 0.0, 0.0, outsideRadius, insideRadius, cateName, areaId, null, 0, resultScope, index);
                thread.start();
            }
        } else {
            ToastUtil.s(ShopAreaListActivity.this, getString(R.string.net_error));
        }
    }

    private void resetParams() {
        // Every reload other than load-more starts again at page 1.
        index = 1;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPause so the analytics library can track the session.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // A footer tap loads the next page, the same as scrolling to the end.
            case R.id.fl_footerview:
                loadListViewData(UIHelper.LISTVIEW_ACTION_MORE);
                break;
            case R.id.btn_nav_l:
                onBackPressed();
                break;
            case R.id.btn_nav_r:
                showFilterPopupView();
                break;
        }
    }

    /**
     * 展示美食分类列表
     */
    private void showFilterPopupView() {
        // The popup layout is inflated once and reused, so its grids keep their adapters between
        // openings.
        popupView = popupView == null ? getLayoutInflater().inflate(R.layout.popup_shop_tag, null) : popupView;
        gv_cateTag = (MyGridView) popupView.findViewById(R.id.gv_popup_shop_tag);
        gv_cateType = (MyGridView) popupView.findViewById(R.id.gv_popup_shop_tag_cate);
        // A focusable popup filling the screen is built on each tap.
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, true);
        // A background drawable is set so that touches outside the popup and the back key dismiss
        // it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAsDropDown(rl_nav);
        popupWindow.update();
        // The grids are bound after showing; initCateTypeList also pushes in the latest cateList.
        initCateTagList();
        initCateTypeList();
    }

    /**
     * 初始化商家分类标签列表
     */
    private void initCateTagList() {
        // Created and bound only once, so the checked tag survives reopening the popup.
        cateTagAdapter = cateTagAdapter == null ? new CateTagAdapter(ShopAreaListActivity.this, handler, 0) : cateTagAdapter;
        if (gv_cateTag.getAdapter() == null) {
            gv_cateTag.setAdapter(cateTagAdapter);
        }
    }

    /**
     * 初始化商家分类列表
     */
    private void initCateTypeList() {
        // The adapter is created once; each opening gives it the categories known now.
        cateTypeAdapter = cateTypeAdapter == null ? new CateTypeAdapter(ShopAreaListActivity.this, cateList, handler, cateIndex) : cateTypeAdapter;
        cateTypeAdapter.setList(cateList);
        cateTypeAdapter.setChecked(cateIndex);
        cateTypeAdapter.notifyDataSetChanged();
        if (gv_cateType.getAdapter() == null) {
            gv_cateType.setAdapter(cateTypeAdapter);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
            case R.id.lv_shop:
                if (list != null && list.size() != 0) {
                    // List positions run two ahead of list indexes: position 2 opens the first
                    // shop, and positions 0 and 1 open nothing.
                    position -= 2;
                    if (position >= 0) {
                        long shopId = list.get(position).getShopId();
                        // A shop id of 0 has no detail page, so a toast is shown instead.
                        if (shopId != 0) {
                            MobclickAgent.onEvent(this, "ShopList2ShopDetail");
                            startActivity(new Intent(this, ShopDetailActivity.class).putExtra("shopId", shopId));
                            goToRight();
                        } else {
                            ToastUtil.s(ShopAreaListActivity.this, getString(R.string.no_detail));
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onRefresh() {
        loadListViewData(UIHelper.LISTVIEW_ACTION_REFRESH);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Forwarded so that the pull-to-refresh list can track the scroll for its header.
        lv_shop.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        //注意减一
        lastVisibleItem = firstVisibleItem + visibleItemCount - 1;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        lv_shop.onScrollStateChanged(view, scrollState);
        // Loads more when scrolling stops with the last visible row one past the adapter count:
        // with 10 shops, when lastVisibleItem is 11.
        if (adapter != null && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && lastVisibleItem - 1 == adapter.getCount()) {
            loadListViewData(UIHelper.LISTVIEW_ACTION_MORE);
        }
    }
}
