/*
 * Binds a list of Weibo items to weibo_simple_item rows, building each row once per position and
 * keeping it in map, so convertView is never reused and later calls for that position return the
 * same row unchanged. A new row shows the title or content, the user name and the formatted upload
 * time. It starts with placeholder images and asks the shared AsyncImageLoader for the thumbnail
 * and the avatar. Because rows are never rebound, the items must be replaced through setList,
 * which drops the cached rows; clearCache empties the list, the row cache and the loader's
 * bitmaps.
 */
package com.velnemex.taste.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnemex.taste.R;
import com.velnemex.taste.entity.Weibo;
import com.velnemex.taste.util.AsyncImageLoader;
import com.velnemex.taste.util.DateUtil;
import com.velnemex.taste.util.LayoutUtil;
import com.velnemex.taste.util.SystemUtil;
import com.velnemex.taste.util.UserImgUtil;
import com.velnemex.taste.widget.MyTextView;
import com.velnemex.taste.widget.RoundImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 微博主页Adapter
 */
public class WeiboMainAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private List<Weibo> list;
	private AsyncImageLoader loader;
	/**
	 * Default drawables decoded once so their pixel sizes can be handed to LayoutUtil when each
	 * new row's two image views are sized.
	 */
	private Bitmap thumbBm, userBm;
	private int thumbWidth, thumbHeight, userWidth, userHeight;
	/**
	 * Finished rows keyed by list position; a row stored here is returned as is, without binding
	 * it again.
	 */
	private Map<Integer, View> map;

	public WeiboMainAdapter(Context context, List<Weibo> list) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.list = list;
		loader = new AsyncImageLoader();
		thumbBm = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.weibo_defaultpic);
		thumbWidth = thumbBm.getWidth();
		thumbHeight = thumbBm.getHeight();
		userBm = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.icon_person);
		userWidth = userBm.getWidth();
		userHeight = userBm.getHeight();
		map = new HashMap<Integer, View>();
	}

	/**
	 * 设置数据源
	 */
	public void setList(List<Weibo> list) {
		this.list = list;
		// Rows cached for the old list would otherwise keep showing its items.
		map.clear();
	}

	/**
	 * 回收资源
	 */
	public void clearCache() {
		// list is the same instance the caller passed in, so the caller's list is emptied too, and
		// the notify makes the ListView re-read getCount, now 0.
		if (list != null) {
			list.clear();
		}
		if (map != null) {
			map.clear();
		}
		notifyDataSetChanged();
		if (loader != null) {
			loader.recycleBitmap();
		}
		System.gc();
	}

	@Override
	public int getCount() {
		return list != null ? list.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return list != null ? list.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The convertView argument is ignored: a cached row for this position wins, otherwise a
		// fresh one is inflated and bound.
		View view = map.get(position);
		if (view == null) {
			final ViewHolder holder = new ViewHolder();
			view = inflater.inflate(R.layout.weibo_simple_item, null);
			holder.iv_thumbImg = (RoundImageView) view
					.findViewById(R.id.iv_weibo_simple_item_thumbImg);
			holder.tv_title = (MyTextView) view
					.findViewById(R.id.tv_weibo_simple_item_title);
			holder.iv_userImg = (RoundImageView) view
					.findViewById(R.id.iv_weibo_simple_item_userImg);
			holder.tv_userName = (TextView) view
					.findViewById(R.id.tv_weibo_simple_item_userName);
			holder.tv_time = (TextView) view
					.findViewById(R.id.tv_weibo_simple_item_time);

			holder.iv_thumbImg.setLayoutParams(LayoutUtil.getImageViewParams(
					holder.iv_thumbImg, thumbWidth, thumbHeight));
			holder.iv_userImg.setLayoutParams(LayoutUtil.getImageViewParams(
					holder.iv_userImg, userWidth, userHeight));

			SystemUtil.getInstance(context).closeHardwareAccelerated(
					holder.iv_thumbImg);
			SystemUtil.getInstance(context).closeHardwareAccelerated(
					holder.iv_userImg);

			// An out-of-range position gets an inflated but unbound row that is not cached, so the
			// next call for it inflates again.
			if (list != null && position < list.size()) {
				final Weibo w = list.get(position);
				String titleStr;
				// A null or whitespace-only title falls back to the content text, e.g. a title of
				// "  " shows getWeiboContent() instead.
				if (w.getTitle() != null && !w.getTitle().trim().equals("")) {
					titleStr = w.getTitle();
				} else {
					titleStr = w.getWeiboContent();
				}

				// The flag passed with the tag drawable is true only when more than one shop is
				// related: a count of 2 gives true, and 1 or 0 gives false.
				if (w.getRelatedShopCount() > 1) {
					holder.tv_title.setTextWithDrawable(titleStr,
							R.drawable.tag_weibo_bd, true);
				} else {
					holder.tv_title.setTextWithDrawable(
							titleStr, R.drawable.tag_weibo_bd, false);
				}
				holder.tv_userName.setText(w.getUserName());
				holder.tv_time.setText(DateUtil.getInstance().strToStr(
						w.getUpTime()));

				final String thumbImgUrl = w.getWeiboExtraImgURL();
				// The placeholder shows until the download arrives, and the tag records the URL
				// this view now expects.
				holder.iv_thumbImg.setImageResource(R.drawable.weibo_defaultpic);
				if (thumbImgUrl != null) {
					holder.iv_thumbImg.setTag(thumbImgUrl);
					loader.loadBitmap(holder.iv_thumbImg, null, thumbImgUrl,
							"thumb/", null, 0, 0, new AsyncImageLoader.OnLoadListener() {
								@Override
								public void onLoad(ImageView iv,
										LinearLayout ll, Bitmap bm, int w, int h) {
									// The tag check drops a bitmap whose URL no longer matches the
									// one recorded on the view.
									if (thumbImgUrl.equals(iv.getTag())) {
										iv.setImageBitmap(bm);
									}
								}
							});
				}

				final String userImgUrl = w.getUserSmallImgURL();
				holder.iv_userImg.setImageResource(R.drawable.icon_person);
				if (userImgUrl != null) {
					// The avatar goes to the head/ directory with a file name UserImgUtil derives
					// from the URL, whereas the thumbnail passes null for the name.
					String userImgName = UserImgUtil.getImgName(userImgUrl);
					holder.iv_userImg.setTag(userImgUrl);
					loader.loadBitmap(holder.iv_userImg, null, userImgUrl,
							"head/", userImgName, 0, 0, new AsyncImageLoader.OnLoadListener() {
								@Override
								public void onLoad(ImageView iv,
										LinearLayout ll, Bitmap bm, int w, int h) {
									if (userImgUrl.equals(iv.getTag())) {
										iv.setImageBitmap(bm);
									}
								}
							});
				}
				// Cached only after binding, so this position keeps returning this row until
				// setList or clearCache empties map.
				map.put(position, view);
			}
		}
		return view;
	}

	class ViewHolder {
		RoundImageView iv_thumbImg;
		MyTextView tv_title;
		RoundImageView iv_userImg;
		TextView tv_userName;
		TextView tv_time;
	}
}
