/*
 * Binds a list of Weibo posts to a ListView whose position 0 is a category-filter header and whose
 * other positions are post rows. getView builds the header each time and reuses tagged row views,
 * mapping adapter position p to list index p-1. A Map of expand flags keyed by list index, kept by
 * setMap and toggled by each row's detail icon, decides whether a row's detail area is open.
 * Images load through one shared AsyncImageLoader, and the share buttons pass each row's post to
 * WeiboUtil or the WeChat helper. City coordinates are read in the constructor and again in
 * setList.
 */
package com.velnemex.taste.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.velnemex.taste.R;
import com.velnemex.taste.common.ShareAction;
import com.velnemex.taste.common.UIHelper;
import com.velnemex.taste.entity.Weibo;
import com.velnemex.taste.listener.IWXAPIEventUtil;
import com.velnemex.taste.ui.ToastUtil;
import com.velnemex.taste.util.AsyncImageLoader;
import com.velnemex.taste.util.DateUtil;
import com.velnemex.taste.util.DistanceUtil;
import com.velnemex.taste.util.FileUtil;
import com.velnemex.taste.util.LayoutUtil;
import com.velnemex.taste.util.LocationUtil;
import com.velnemex.taste.util.PreferencesUtil;
import com.velnemex.taste.util.SystemUtil;
import com.velnemex.taste.util.WeiboUtil;
import com.velnemex.taste.widget.ImgDialog;
import com.velnemex.taste.widget.MyGridView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WeiboListAdapter extends BaseAdapter {

	/**
	 * Also used for the inflater, the singletons and the WeChat share, which casts it to Activity,
	 * so it must be an Activity.
	 */
	private Context context;// 上下文环境
	private Resources res;// 资源对象
	private LayoutInflater inflater;// LayoutInflater对象

	/**
	 * Held by reference, so clear() empties the caller's own list object, not a copy.
	 */
	private List<Weibo> list;
	/**
	 * Receives message 91 with the checked radio button id whenever the header filter changes.
	 */
	private Handler handler;

	/**
	 * The last inflated header; row binding compares against it so the header is never reused as a
	 * post row.
	 */
	private View topView;
	/**
	 * 0 means no filter has been picked yet and the header shows "all"; otherwise it is the
	 * checked RadioButton id.
	 */
	private int currentcheckedId;

	/**
	 * When true, rows show distance from lat/lng; when false, they show the shop area.
	 */
	private boolean isCurrentCity;// 本地城市数据
	private double lat;
	private double lng;

	private AsyncImageLoader loader;// 异步加载图片
	/**
	 * Keys are list indexes (adapter position minus one), not adapter positions.
	 */
	private Map<Integer, Boolean> map;// 微博详细列表显示控制
	private Bitmap extraBm;// 描述型图片
	private int extraWidth;// 描述型图片宽度
	private int extraHeight;// 描述型图片高度

	private Bitmap thumbBm;// 缩略图
	private int thumbWidth;// 缩略图宽度
	private int thumbHeight;// 缩略图高度

	/**
	 * 构造方法
	 * 
	 * @param context
	 * @param list
	 */
	public WeiboListAdapter(Context context, List<Weibo> list, Handler handler) {
		// The placeholder bitmaps below are decoded only to read their sizes, which then fix the
		// image view dimensions in getViewHolder.
		this.context = context;
		res = context.getResources();
		inflater = LayoutInflater.from(context);
		this.list = list;
		this.handler = handler;

		validateCurrentCity();

		// 异步加载线程
		loader = new AsyncImageLoader();

		// 描述型图片
		extraBm = BitmapFactory.decodeResource(context.getResources(),R.drawable.weibo_defaultpic);
		extraWidth = extraBm.getWidth();
		extraHeight = extraBm.getHeight();
		// 缩略图
		thumbBm = BitmapFactory.decodeResource(context.getResources(),R.drawable.defaultpic);
		// 获取预设图片宽度
		thumbWidth = thumbBm.getWidth();
		// 获取预设图片高度
		thumbHeight = thumbBm.getHeight();
	}

	/**
	 * 数据列表赋值
	 * 
	 * @param list
	 */
	public void setList(List<Weibo> list) {
		this.list = list;
		validateCurrentCity();
	}

	/**
	 * 准备所需的城市数据
	 */
	private void validateCurrentCity() {
		// Reads saved coordinates only when the location check passes; otherwise lat and lng keep
		// their previous values.
		isCurrentCity = LocationUtil.getInstance(context).validateCity();
		if (isCurrentCity) {
			// Coordinates are stored as strings under the "lat" and "lng" keys, so they are parsed
			// here.
			lat = Double.parseDouble(PreferencesUtil.getInstance(context).getPref().getString("lat", null));
			lng = Double.parseDouble(PreferencesUtil.getInstance(context).getPref().getString("lng", null));
		}
	}

	/**
	 * 微博列表Detail的显示控制（列表相关行的相关位置默认参数值）
	 * 
	 * @param action
	 *            1、2、3：全部行重置为收起 4：为追加的行补充默认值
	 */
	public void setMap(int action) {
		// Created lazily so the first call works with no prior state; on a null or empty list
		// nothing is added.
		map = (map == null ? new HashMap<Integer, Boolean>() : map);
		if (list == null || list.size() == 0) {
			return;
		}
		// 全部行重置
		if (action == UIHelper.LISTVIEW_ACTION_INIT || action == UIHelper.LISTVIEW_ACTION_REFRESH
				|| action == UIHelper.LISTVIEW_ACTION_FILTER) {
			// Init, refresh and filter reset every index to collapsed, e.g. 20 posts give keys 0
			// to 19 all false.
			for (int i = 0, size = list.size(); i < size; i++) {
				map.put(i, false);
			}
		}
		// 追加的行
		else if (action == UIHelper.LISTVIEW_ACTION_MORE) {
			// MORE assumes the new posts were appended: if the map has 20 keys and the list now
			// has 40, only keys 20 to 39 are added and earlier states are kept.
			int start = map.size();
			for (int i = start, size = list.size(); i < size; i++) {
				map.put(i, false);
			}
		}
	}

	/**
	 * 回收图片资源
	 */
	public void clear() {
		// Empties the list before notifying so the ListView redraws with only the header, then
		// frees the loader's bitmaps.
		if (list != null) {
			list.clear();
		}
		this.notifyDataSetChanged();
		if (loader != null) {
			loader.recycleBitmap();
		}
		System.gc();
	}

	/**
	 * 获取列表记录总数
	 */
	@Override
	public int getCount() {
		// One extra row for the filter header, so 10 posts give 11 rows and position 0 never maps
		// to a post.
		return (list != null ? list.size() : 0) + 1;
	}

	/**
	 * 获取指定的列表项实例
	 */
	@Override
	public Object getItem(int position) {
		// Rows are not exposed as items; callers get null for every position.
		return null;
	}

	/**
	 * 获取指定位置ID
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * References to the filter radio group and its four buttons in the header layout.
	 */
	class TopViewHolder {
		RadioGroup rg_main;
		RadioButton rbtn_all;
		RadioButton rbtn_zhengcan;
		RadioButton rbtn_xiaochi;
		RadioButton rbtn_tianpin;
	}

	/**
	 * 固定内部类：TopViewHolder
	 * 
	 * @param ret
	 * @param view
	 * @return
	 */
	private TopViewHolder getTopViewHolder(TopViewHolder ret, View view) {
		ret.rg_main = (RadioGroup) view.findViewById(R.id.rg_weibo_list_item_top);
		ret.rbtn_all = (RadioButton) view.findViewById(R.id.rbtn_weibo_list_item_top_all);
		ret.rbtn_zhengcan = (RadioButton) view.findViewById(R.id.rbtn_weibo_list_item_top_zhengcan);
		ret.rbtn_xiaochi = (RadioButton) view.findViewById(R.id.rbtn_weibo_list_item_top_xiaochi);
		ret.rbtn_tianpin = (RadioButton) view.findViewById(R.id.rbtn_weibo_list_item_top_tianpin);
		return ret;
	}

	/**
	 * Cached child views of one post row, stored as the row view's tag so recycled views skip the
	 * lookups.
	 */
	class ViewHolder {
		LinearLayout ll_time;
		TextView tv_date;// 时间（按天整理后，当天首条记录显示，或当天唯一信息显示）
		TextView tv_time;// 时间（非首条记录显示）
		TextView tv_distance;// 距离或商圈
		TextView tv_shopName;// 店名
		TextView tv_title;// 菜名

		ImageView iv_extraImg;// 描述型图片；
		ImageView iv_detail;// 详细显示切换图标
		LinearLayout ll_detail;// 微博详细信息
		TextView tv_content;// 折行文字
		ImageView iv_thumbImg;// 缩略图（仅有一张时候）
		MyGridView gv_thumbImgs;// 缩略图（两张以上的时候）

		// 分享开始
		LinearLayout ll_weibo;// 微博
		LinearLayout ll_weixin;// 微信
		LinearLayout ll_friends;// 朋友圈
	}

	/**
	 * 固定内部类：ViewHolder
	 * 
	 * @param ret
	 * @param view
	 * @return
	 */
	private ViewHolder getViewHolder(ViewHolder ret, View view) {
		ret.ll_time = (LinearLayout) view.findViewById(R.id.ll_weibo_list_item_l);
		ret.tv_date = (TextView) view.findViewById(R.id.tv_weibo_list_item_date);
		ret.tv_time = (TextView) view.findViewById(R.id.tv_weibo_list_item_time);
		ret.tv_shopName = (TextView) view.findViewById(R.id.tv_weibo_list_item_shopName);
		ret.tv_distance = (TextView) view.findViewById(R.id.tv_weibo_list_item_distance);
		ret.tv_title = (TextView) view.findViewById(R.id.tv_weibo_list_item_title);

		ret.iv_extraImg = (ImageView) view.findViewById(R.id.iv_weibo_list_item_extraImg);
		ret.iv_detail = (ImageView) view.findViewById(R.id.iv_weibo_list_item_detail);
		ret.ll_detail = (LinearLayout) view.findViewById(R.id.ll_weibo_list_item_detail);
		ret.tv_content = (TextView) view.findViewById(R.id.tv_weibo_list_item_content);
		ret.iv_thumbImg = (ImageView) view.findViewById(R.id.iv_weibo_list_item_thumbImg);
		ret.gv_thumbImgs = (MyGridView) view.findViewById(R.id.gv_weibo_list_item_thumbImgs);

		ret.ll_weibo = (LinearLayout) view.findViewById(R.id.ll_weibo_list_item_weibo);
		ret.ll_weixin = (LinearLayout) view.findViewById(R.id.ll_weibo_list_item_weixin);
		ret.ll_friends = (LinearLayout) view.findViewById(R.id.ll_weibo_list_item_friends);

		// 描述型图片，适配当前类型的手机屏幕宽度
		ret.iv_extraImg.setLayoutParams(LayoutUtil.getImageViewParams(ret.iv_extraImg, extraWidth, extraHeight));
		ret.iv_thumbImg.setLayoutParams(LayoutUtil.getImageViewParams(ret.iv_thumbImg, thumbWidth, thumbHeight));

		return ret;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View view = convertView;

		// The header ignores convertView and is inflated again on every call; its checked state
		// comes from currentcheckedId, not from the view.
		if (position == 0) {
			TopViewHolder holder = new TopViewHolder();
			topView = inflater.inflate(R.layout.weibo_list_item_top, null);
			holder = getTopViewHolder(holder, topView);

			if (currentcheckedId == 0) {
				holder.rg_main.check(R.id.rbtn_weibo_list_item_top_all);
			} else {
				holder.rg_main.check(currentcheckedId);
			}

			// The checked button gets white text and the other three get black_custom3; 0 shares
			// the "all" branch.
			switch (currentcheckedId) {
			case 0:
			case R.id.rbtn_weibo_list_item_top_all:
				holder.rbtn_all.setTextColor(res.getColor(R.color.white));
				holder.rbtn_zhengcan.setTextColor(res.getColor(R.color.black_custom3));
				holder.rbtn_xiaochi.setTextColor(res.getColor(R.color.black_custom3));
				holder.rbtn_tianpin.setTextColor(res.getColor(R.color.black_custom3));
				break;
			case R.id.rbtn_weibo_list_item_top_zhengcan:
				holder.rbtn_all.setTextColor(res.getColor(R.color.black_custom3));
				holder.rbtn_zhengcan.setTextColor(res.getColor(R.color.white));
				holder.rbtn_xiaochi.setTextColor(res.getColor(R.color.black_custom3));
				holder.rbtn_tianpin.setTextColor(res.getColor(R.color.black_custom3));
				break;
			case R.id.rbtn_weibo_list_item_top_xiaochi:
				holder.rbtn_all.setTextColor(res.getColor(R.color.black_custom3));
				holder.rbtn_zhengcan.setTextColor(res.getColor(R.color.black_custom3));
				holder.rbtn_xiaochi.setTextColor(res.getColor(R.color.white));
				holder.rbtn_tianpin.setTextColor(res.getColor(R.color.black_custom3));
				break;
			case R.id.rbtn_weibo_list_item_top_tianpin:
				holder.rbtn_all.setTextColor(res.getColor(R.color.black_custom3));
				holder.rbtn_zhengcan.setTextColor(res.getColor(R.color.black_custom3));
				holder.rbtn_xiaochi.setTextColor(res.getColor(R.color.black_custom3));
				holder.rbtn_tianpin.setTextColor(res.getColor(R.color.white));
				break;
			}

			// The listener is attached after check(), so restoring the selection above does not
			// send a message to the handler.
			holder.rg_main.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// Remembered so the header rebuilt on the next getView shows the same
					// selection.
					currentcheckedId = checkedId;
					if (handler != null) {
						handler.obtainMessage(91, checkedId).sendToTarget();
					}

				}
			});
			view = topView;
		} else {
			ViewHolder holder = null;
			// A recycled view is reused only when it is not the header and carries a ViewHolder
			// tag; otherwise a fresh row is inflated and tagged.
			if (view != null && (view == null || view != topView)) {
				holder = (ViewHolder) view.getTag();
				if (holder == null) {
					holder = new ViewHolder();
					view = inflater.inflate(R.layout.weibo_list_item, null);
					holder = getViewHolder(holder, view);
					view.setTag(holder);
				}
			} else {
				holder = new ViewHolder();
				view = inflater.inflate(R.layout.weibo_list_item, null);
				holder = getViewHolder(holder, view);
				view.setTag(holder);
			}

			// 关闭主层视图及其子视图的显示硬件加速功能
			SystemUtil.getInstance(context).closeHardwareAccelerated(holder.iv_extraImg);

			// Shifts past the header: adapter position 5 binds list index 4.
			final int pos = position - 1;
			final Weibo weibo = list.get(pos);

			// 必要性判断
			if (weibo == null) {
				// A null entry leaves the row showing whatever it was last bound to.
				return view;
			}

			/**
			 * 按天整理效果
			 */
			// 第一行的显示
			if (pos == 0) {
				// The first post always shows both date and time.
				holder.ll_time.setVisibility(View.VISIBLE);
				holder.tv_time.setVisibility(View.VISIBLE);
				holder.tv_date.setText(DateUtil.getInstance().strToStrDate(weibo.getUpTime()));
				holder.tv_time.setText(DateUtil.getInstance().strToStrTime(weibo.getUpTime()));
			}
			// 非第一行的显示
			else {
				// Compares day starts of the previous post and this one; when the previous post's
				// day begins at least 86,400,000 ms (one day) later, this post starts a new day
				// and shows its date, otherwise the date strip is hidden.
				holder.tv_time.setVisibility(View.INVISIBLE);
				long newTime = DateUtil.getInstance().getDayStartTimeFromString(list.get(pos - 1).getUpTime());
				long oldTime = DateUtil.getInstance().getDayStartTimeFromString(weibo.getUpTime());
				if ((newTime - oldTime) >= 24 * 60 * 60 * 1000) {
					holder.ll_time.setVisibility(View.VISIBLE);
					holder.tv_date.setText(DateUtil.getInstance().strToStrDate(weibo.getUpTime()));
				} else {
					holder.ll_time.setVisibility(View.INVISIBLE);
				}
			}

			holder.tv_shopName.setText(weibo.getShopName());
			if (isCurrentCity) {
				// Distance is treated as metres: 2500 shows "2千米", 350 is floored to "300米", and
				// 45.6 shows the raw double as "45.6米".
				double distance = DistanceUtil.getDistance(lat, lng, weibo.getLat(), weibo.getLng());
				if (distance >= 1000) {
					holder.tv_distance.setText(((int) (distance / 1000)) + "千米");
				} else if (distance >= 100 && distance < 1000) {
					holder.tv_distance.setText(((int) (distance / 100)) * 100 + "米");
				} else {
					holder.tv_distance.setText(distance + "米");
				}
			} else {
				holder.tv_distance
						.setText(weibo.getShopArea() != null ? weibo.getShopArea() : null);
			}
			holder.tv_title.setText(weibo.getTitle());

			// 微博扩展状态
			if (map != null && map.size() != 0) {
				// Needs setMap to have added an entry for this index; rows stay as inflated while
				// the map is empty.
				holder.iv_detail.setImageResource(map.get(pos) ? R.drawable.more_up : R.drawable.more_down);
				holder.ll_detail.setVisibility(map.get(pos) ? View.VISIBLE : View.GONE);
			}

			// 各图标状态判断显示
			holder.iv_detail.setOnClickListener(new View.OnClickListener() {

				// Flips the flag for this list index and redraws, so the icon and detail
				// visibility are set from the map on the next bind.
				@Override
				public void onClick(View v) {
					// 取相反的Boolean值
					map.put(pos, !map.get(pos));

					// 刷新数据集合
					notifyDataSetChanged();
				}
			});

			// 文字
			holder.tv_content.setText("@" + weibo.getUserName() + "：" + weibo.getWeiboContent());

			// 描述型图片异步显示
			String extraImgUrl = weibo.getWeiboExtraImgURL();
			// Resets to the placeholder first so a recycled view does not keep the previous row's
			// image while loading.
			holder.iv_extraImg.setImageResource(R.drawable.weibo_defaultpic);
			// The URL tag (none without a URL) is checked in onLoad, so a bitmap that arrives after
			// this view has been recycled for another row is dropped instead of showing in the
			// wrong row.
			holder.iv_extraImg.setTag(extraImgUrl);
			if (extraImgUrl != null) {
				// Caches under "thumb/", the same folder weixinShare reads to attach this image
				// when sharing to WeChat.
				loader.loadBitmap(holder.iv_extraImg, null, extraImgUrl, "thumb/", null, 0, 0, new AsyncImageLoader.OnLoadListener() {
					public void onLoad(ImageView imageView, LinearLayout linear, Bitmap bitmap, int w, int h) {
						if (extraImgUrl.equals(imageView.getTag())) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}

			/**
			 * 微博缩略图显示，有两种显示方式（单张OR多张）
			 */
			String thumbImgUrlStr = weibo.getWeiboThumbImgURL();
			// Blank or missing thumbnail strings hide both the single image and the grid.
			if (thumbImgUrlStr == null || thumbImgUrlStr.trim().equals("")) {
				holder.iv_thumbImg.setVisibility(View.GONE);
				holder.gv_thumbImgs.setVisibility(View.GONE);
			} else {
				// Comma-separated URLs; trailing empty parts are dropped by split, so "a," yields
				// one URL and takes the single-image branch.
				final String[] thumbImgUrls = thumbImgUrlStr.split(",");
				// 判断是否单张图片，进行单图大图显示
				if (thumbImgUrls != null && thumbImgUrls.length == 1) {
					holder.iv_thumbImg.setVisibility(View.VISIBLE);
					holder.gv_thumbImgs.setVisibility(View.GONE);

					final String thumbImgUrl = thumbImgUrls[0];
					// Re-sized on each bind because the same view is reused across rows.
					holder.iv_thumbImg.setLayoutParams(LayoutUtil.getImageViewParams(holder.iv_thumbImg, thumbWidth, thumbHeight));
					holder.iv_thumbImg.setImageResource(R.drawable.defaultpic);
					if (thumbImgUrl != null) {
						// Tag set before loading so onLoad applies only the bitmap for the URL
						// this view still shows.
						holder.iv_thumbImg.setTag(thumbImgUrl);
						loader.loadBitmap(holder.iv_thumbImg, null, thumbImgUrl, "thumbnail/", null, 0, 0, new AsyncImageLoader.OnLoadListener() {
							public void onLoad(ImageView imageView, LinearLayout linear, Bitmap bitmap, int w, int h) {
								if (thumbImgUrl.equals(imageView.getTag())) {
									imageView.setImageBitmap(bitmap);
								}
							}
						});

						holder.iv_thumbImg.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Tapping the single image opens it in ImgDialog.
								new ImgDialog(context, 0L, thumbImgUrl).show();
							}
						});
					}
				}
				// 判断是否多张图片，进行多图小图显示（类似微博显示效果）
				else if (thumbImgUrls != null && thumbImgUrls.length > 1) {
					holder.iv_thumbImg.setVisibility(View.GONE);
					holder.gv_thumbImgs.setVisibility(View.VISIBLE);

					int thumb = 100;
					int length = thumbImgUrls.length;
					// Rows are the URL count divided by three, rounded up: 4 URLs give 2 rows, so
					// the grid is 300 wide and 200 high at 100 per cell.
					int row = (length % 3 > 0) ? (length / 3 + 1) : (length / 3);
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.gv_thumbImgs.getLayoutParams();
					// 宽度固定(三列)
					params.width = 300;
					params.height = row * thumb;
					holder.gv_thumbImgs.setLayoutParams(params);
					// A new thumbnail adapter is created on every bind with this row's URLs.
					WeiboThumbAdapter adapter = new WeiboThumbAdapter(context, thumbImgUrls, false, thumb, null);
					holder.gv_thumbImgs.setAdapter(adapter);
				}
				// 没有缩略图的情况下，则不显示
				else {
					holder.iv_thumbImg.setVisibility(View.GONE);
					holder.gv_thumbImgs.setVisibility(View.GONE);
				}
			}

			/*************************************************************************************/
			/*** 分享开始 ****************************************************************************/
			/************************************************************************************/
			Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// A per-row handler passed to WeiboUtil, which reports back through it; it
					// closes over this row's weibo so replies act on the right post.
					switch (msg.what) {
					case 9:
						WeiboUtil util = new WeiboUtil(context, this);
						// Repost opens the repost dialog; the WeChat and friends actions first
						// query the post's MID.
						if (msg.arg1 == ShareAction.WEIBO_ACTION_REPOST) {
							util.weiboShareDialog(msg.arg1, weibo.getWeiboId(), "转发微博", null);
						} else if (msg.arg1 == ShareAction.WEIBO_ACTION_MID_WEIXIN || msg.arg1 == ShareAction.WEIBO_ACTION_MID_FRIENDS) {
							util.queryMID(msg.arg1, weibo.getWeiboId());
						}
						break;
					// 转发结果
					case 6:
						// msg.obj must be a Long; a value above zero counts as a successful
						// repost.
						ToastUtil.s(context, (Long) msg.obj > 0 ? "转发成功" : "转发失败");
						break;
					default:
						break;
					}
				}
			};

			// 微博
			holder.ll_weibo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each share button passes its own type to share() with this row's handler and
					// post.
					share(ShareAction.SHARE_ACTION_WEIBO, handler, weibo);
				}
			});
			// 微信
			holder.ll_weixin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					share(ShareAction.SHARE_ACTION_WECHAT, handler, weibo);
				}
			});
			// 朋友圈
			holder.ll_friends.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					share(ShareAction.SHARE_ACTION_FRIENDS, handler, weibo);
				}
			});

			/*************************************************************************************/
			/*** 分享结束 ****************************************************************************/
			/************************************************************************************/
		}
		return view;
	}

	/**
	 * Weibo sharing starts OAuth for a repost through WeiboUtil, whose replies reach the row
	 * handler; WeChat and friends go to weixinShare; other types do nothing.
	 */
	private void share(int type, Handler handler, Weibo weibo) {
		boolean exist = false;
		if (type == ShareAction.SHARE_ACTION_WEIBO) {

			WeiboUtil util = null;
			if (!exist) {
				util = new WeiboUtil(context, handler);
			}
			util.weiboOAuth(ShareAction.WEIBO_ACTION_REPOST, weibo.getWeiboId(), weibo.getWeiboContent(), null);
		} else if (type == ShareAction.SHARE_ACTION_WECHAT || type == ShareAction.SHARE_ACTION_FRIENDS) {
			weixinShare(type, weibo);
		}
	}

	/**
	 * 微信分享
	 * 
	 * @param action
	 *            2表示发送给微信好友，3表示朋友圈
	 */
	private void weixinShare(int action, Weibo weibo) {
		// Builds the link from the poster's user id and the post id, and takes the image from the
		// local "thumb/" cache filled by getView.
		String bmpUrl = null;
		String shareUrl = null;
		if (weibo != null) {
			bmpUrl = FileUtil.getInstance().getLocalPathByUrl(weibo.getWeiboExtraImgURL(), "thumb/");
			shareUrl = "http://api.weibo.com/2/statuses/go?uid=" + weibo.getUserWeiboId() + "&id=" + weibo.getWeiboId();
		}
		Bitmap bmp = FileUtil.getInstance().getLocalBmpByUrl(bmpUrl, "thumb/", null);
		// The final flag picks the friends feed when true and a single chat otherwise.
		IWXAPIEventUtil.getInstance(context, ((Activity) context).getIntent())
				.shareWeb(weibo.getTitle(), weibo.getWeiboContent(), shareUrl, bmp, action == ShareAction.SHARE_ACTION_FRIENDS);
	}

}
