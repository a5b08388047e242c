/*
 * Binds Weibo items to weibo_simple_item rows with convertView and ViewHolder recycling, so every
 * field is bound again each time a row is shown. Beside the title, each row shows the full content
 * text, which a checkbox expands or collapses. The expanded state per position lives in map:
 * setMap fills it, and the checkbox's click listener flips it and then calls notifyDataSetChanged
 * so getView reapplies the line limit. Thumbnail and avatar start as placeholders, and the shared
 * AsyncImageLoader fills them in. After the list changes, setMap has to run before the next layout
 * so that each position has a state.
 */
package com.velnemex.taste.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnemex.taste.R;
import com.velnemex.taste.common.UIHelper;
import com.velnemex.taste.entity.Weibo;
import com.velnemex.taste.util.AsyncImageLoader;
import com.velnemex.taste.util.DateUtil;
import com.velnemex.taste.util.LayoutUtil;
import com.velnemex.taste.util.SystemUtil;
import com.velnemex.taste.util.UserImgUtil;
import com.velnemex.taste.widget.RoundImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 微博Adapter
 */
public class WeiboSimpleAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private List<Weibo> list;
	private AsyncImageLoader loader;
	private Bitmap thumbBm, userBm;
	private int thumbWidth, thumbHeight, userWidth, userHeight;
	/**
	 * Expanded state by list position, where true means the content is shown in full; it stays
	 * null until the first setMap call.
	 */
	private Map<Integer, Boolean> map;

	public WeiboSimpleAdapter(Context context, List<Weibo> list) {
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
	}

	/**
	 * 设置数据源
	 */
	public void setList(List<Weibo> list) {
		this.list = list;
	}

	/**
	 * 初始化各条目的展开状态：1、2、3 全部重置为收起，4 为新增条目补充收起状态
	 * 
	 * @param action
	 */
	public void setMap(int action) {
		// Created lazily here, so even the early return below leaves map non-null, though possibly
		// empty.
		map = map == null ? new HashMap<Integer, Boolean>() : map;
		if (list == null || list.size() == 0) {
			return;
		}
		switch (action) {
		case UIHelper.LISTVIEW_ACTION_INIT:
		case UIHelper.LISTVIEW_ACTION_REFRESH:
		case UIHelper.LISTVIEW_ACTION_FILTER:
			// Every key from 0 to size-1 is set to false, which overwrites any expanded state.
			for (int i = 0; i < list.size(); i++) {
				map.put(i, false);
			}
			break;
		case UIHelper.LISTVIEW_ACTION_MORE:
			// Assumes the keys are exactly 0 to map.size()-1, so new entries start at map.size();
			// e.g. 20 keys and 30 items add keys 20 to 29 as false. Any other action value changes
			// nothing.
			if (list.size() > map.size()) {
				for (int i = map.size(); i < list.size(); i++) {
					map.put(i, false);
				}
			}
			break;
		}
	}

	/**
	 * 回收资源
	 */
	public void clear() {
		// The list is the caller's own instance, so it is emptied for the caller too; map keeps
		// its entries.
		if (list != null) {
			list.clear();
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
	public View getView(final int position, View view, ViewGroup parent) {
		final ViewHolder holder;
		// A recycled row already carries its ViewHolder as its tag, so the lookups by id happen
		// only when a row is inflated.
		if (view == null) {
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.weibo_simple_item, null);
			holder.iv_thumbImg = (RoundImageView) view
					.findViewById(R.id.iv_weibo_simple_item_thumbImg);
			holder.tv_title =(TextView) view
					.findViewById(R.id.tv_weibo_simple_item_title);
			holder.tv_content = (TextView) view
					.findViewById(R.id.tv_weibo_simple_item_content);
			holder.chk_detail = (CheckBox) view
					.findViewById(R.id.chk_fragment_simple_item_detail);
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
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		SystemUtil.getInstance(context).closeHardwareAccelerated(
				holder.iv_thumbImg);
		SystemUtil.getInstance(context).closeHardwareAccelerated(
				holder.iv_userImg);
		if (list != null && position < list.size()) {
			final Weibo w = list.get(position);
			String titleStr;
			if (w.getTitle() != null && !w.getTitle().trim().equals("")) {
				titleStr = w.getTitle();
			} else {
				titleStr = w.getWeiboContent();
			}
			holder.tv_title.setText(titleStr);
			holder.tv_content.setText(w.getWeiboContent());
			// Once map has entries, map.get(position) is unboxed, so each shown position needs an
			// entry from setMap or the call throws NullPointerException. Expanded rows show every
			// line with no ellipsis, while collapsed rows are cut to two lines that end in an
			// ellipsis.
			if (map != null && map.size() != 0) {
				holder.chk_detail.setChecked(map.get(position));
				if (map.get(position)) {
					holder.tv_content.setMaxLines(Integer.MAX_VALUE);
					holder.tv_content.setEllipsize(null);
				} else {
					holder.tv_content.setMaxLines(2);
					holder.tv_content.setEllipsize(TextUtils.TruncateAt.END);
				}
			}
			// Each bind replaces the previous listener, so the listener always writes to the
			// position the row now shows. The checkbox has already toggled when onClick runs, so
			// isChecked is the new state, and the notify triggers a rebind that applies the
			// matching line limit.
			holder.chk_detail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					map.put(position, holder.chk_detail.isChecked());
					WeiboSimpleAdapter.this.notifyDataSetChanged();
				}
			});

			holder.tv_userName.setText(w.getUserName());
			holder.tv_time.setText(DateUtil.getInstance().strToStr(
					w.getUpTime()));

			final String thumbImgUrl = w.getWeiboExtraImgURL();
			holder.iv_thumbImg.setImageResource(R.drawable.weibo_defaultpic);
			// The tag is set even when the URL is null, so a pending download started for this
			// recycled row's previous item no longer matches and is dropped.
			holder.iv_thumbImg.setTag(thumbImgUrl);
			if (thumbImgUrl != null) {
				loader.loadBitmap(holder.iv_thumbImg, null, thumbImgUrl,
						"bangdan/", null, 0, 0, new AsyncImageLoader.OnLoadListener() {
							@Override
							public void onLoad(ImageView iv, LinearLayout ll,
									Bitmap bm, int w, int h) {
								if (thumbImgUrl.equals(iv.getTag())) {
									iv.setImageBitmap(bm);
								}
							}
						});
			}

			final String userImgUrl = w.getUserSmallImgURL();
			holder.iv_userImg.setImageResource(R.drawable.icon_person);
			if (userImgUrl != null) {
				// Avatar files go under head/ with a name UserImgUtil derives from the URL; the
				// tag and the placeholder follow the same rule as for the thumbnail.
				String userImgName = UserImgUtil.getImgName(userImgUrl);
				holder.iv_userImg.setTag(userImgUrl);
				loader.loadBitmap(holder.iv_userImg, null, userImgUrl, "head/",
						userImgName, 0, 0, new AsyncImageLoader.OnLoadListener() {
							@Override
							public void onLoad(ImageView iv, LinearLayout ll,
									Bitmap bm, int w, int h) {
								if (userImgUrl.equals(iv.getTag())) {
									iv.setImageBitmap(bm);
								}
							}
						});
			}
		}
		return view;
	}

	class ViewHolder {
		RoundImageView iv_thumbImg;
		TextView tv_title;
		TextView tv_content;
		CheckBox chk_detail;
		RoundImageView iv_userImg;
		TextView tv_userName;
		TextView tv_time;
	}
}
