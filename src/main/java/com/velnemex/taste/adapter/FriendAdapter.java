/*
 * Binds a list of Weibo SDK User objects to rows showing a round avatar, the screen name and the
 * location. The constructor reads the avatar size once from the placeholder drawable, and getView
 * applies that size and placeholder on every bind before asking the shared AsyncImageLoader for
 * the real image. The load callback draws the bitmap only if the view's tag still holds the
 * requested URL, so results for recycled rows are ignored.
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
import com.velnemex.taste.util.AsyncImageLoader;
import com.velnemex.taste.util.LayoutUtil;
import com.velnemex.taste.util.SystemUtil;
import com.velnemex.taste.util.UserImgUtil;
import com.velnemex.taste.widget.RoundImageView;
import com.weibo.sdk.android.entity.User;

import java.util.List;

public class FriendAdapter extends BaseAdapter {

	/**
	 * Has no setter, so the rows shown are fixed to this list once the adapter is built.
	 */
	private List<User> list;
	private Context context;
	private LayoutInflater inflater;
	private AsyncImageLoader loader;

	private Bitmap userBm;
	private int userWidth;
	private int userHeight;

	public FriendAdapter(Context context, List<User> list) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.list = list;
		loader = new AsyncImageLoader();

		// Decoded only to read the placeholder's size, which every avatar view then takes.
		userBm = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.icon_person);
		userWidth = userBm.getWidth();
		userHeight = userBm.getHeight();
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
		ViewHolder holder;
		// Child views are looked up only on first inflation; recycled rows get their holder back
		// from the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.friend_item, null);

			holder.iv_userImg = (RoundImageView) convertView
					.findViewById(R.id.iv_friend_item_userImg);

			holder.tv_name = (TextView) convertView
					.findViewById(R.id.tv_friend_item_name);
			holder.tv_loc = (TextView) convertView
					.findViewById(R.id.tv_friend_item_loc);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		/**
		 * 关闭硬件加速
		 */
		SystemUtil.getInstance(context).closeHardwareAccelerated(
				holder.iv_userImg);

		// A position at or past the end of the list, or a null list, leaves the row's views
		// unchanged.
		if (list != null && position < list.size()) {
			User user = list.get(position);

			/**
			 * userImg
			 */
			final String userImgUrl = user.getProfile_image_url();
			// Size and placeholder are reset on each bind so a recycled row never shows another
			// user's avatar while the new one loads.
			holder.iv_userImg.setLayoutParams(LayoutUtil.getImageViewParams(
					holder.iv_userImg, userWidth, userHeight));
			holder.iv_userImg.setImageResource(R.drawable.icon_person);
			// The URL (or none) is set as the view's tag so the callback can ignore a stale
			// result if the row was rebound while loading.
			holder.iv_userImg.setTag(userImgUrl);
			if (userImgUrl != null) {
				// The name derived from the URL is passed to the loader with the head/ folder
				// argument.
				final String userImgName = UserImgUtil.getImgName(userImgUrl);
				loader.loadBitmap(holder.iv_userImg, null, userImgUrl,
						"head/", userImgName, 0,
						0, new AsyncImageLoader.OnLoadListener() {
							@Override
							public void onLoad(ImageView iv, LinearLayout ll,
									Bitmap bm, int width, int height) {
								if (userImgUrl.equals(iv.getTag())) {
									iv.setImageBitmap(bm);
								}
							}
						});
			}

			/**
			 * userName
			 */
			holder.tv_name.setText(user.getScreen_name());

			/**
			 * userLoc
			 */
			holder.tv_loc.setText(user.getLocation());
		}

		return convertView;
	}

	/**
	 * Caches one row's avatar and two text views; stored as the row's tag.
	 */
	class ViewHolder {
		RoundImageView iv_userImg;
		TextView tv_name, tv_loc;
	}

}
