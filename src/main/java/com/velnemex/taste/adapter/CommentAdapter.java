/*
 * Shows comments as rows holding a round user avatar, a user name, a formatted time, content with
 * smiley spans and an optional thumbnail. Avatars are loaded into "head/" under a file name that
 * UserImgUtil derives from the URL, and thumbnails are loaded into "thumb/". Each image view first
 * shows its placeholder and is tagged with its URL; the load callback sets the bitmap only while
 * the tag still matches. Placeholder sizes are read once in the constructor and reused as layout
 * sizes.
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
import com.velnemex.taste.entity.Comment;
import com.velnemex.taste.util.AsyncImageLoader;
import com.velnemex.taste.util.DateUtil;
import com.velnemex.taste.util.LayoutUtil;
import com.velnemex.taste.util.SmileyParser;
import com.velnemex.taste.util.SystemUtil;
import com.velnemex.taste.util.UserImgUtil;
import com.velnemex.taste.widget.RoundImageView;

import java.util.List;

public class CommentAdapter extends BaseAdapter {
	private Context context;
	private List<Comment> list;
	private LayoutInflater inflater;
	private AsyncImageLoader loader;
	/**
	 * The decoded placeholders are kept only for their sizes: defaultpic for thumbnails and
	 * icon_person for avatars.
	 */
	private Bitmap thumbBm;
	private int thumbWidth;
	private int thumbHeight;
	private Bitmap userBm;
	private int userWidth;
	private int userHeight;

	public CommentAdapter(Context context, List<Comment> list) {
		this.context = context;
		this.list = list;
		this.inflater = LayoutInflater.from(context);
		this.loader = new AsyncImageLoader();
		
		this.thumbBm = BitmapFactory.decodeResource(context.getResources(), R.drawable.defaultpic);
		this.thumbWidth = thumbBm.getWidth();
		this.thumbHeight = thumbBm.getHeight();
		
		this.userBm = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_person);
		this.userWidth = userBm.getWidth();
		this.userHeight = userBm.getHeight();
	}
	
	public void setList(List<Comment> list) {
		this.list = list;
	}
	
	/**
	 * Empties the shared list but does not notify the adapter; the caller has to call
	 * notifyDataSetChanged.
	 */
	public void clear() {
		if(list != null) {
			list.clear();
		}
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
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		if (view == null) {
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.comment_item, null);
			holder.iv_userImg = (RoundImageView) view.findViewById(R.id.iv_comment_item_userImg);
			holder.tv_userName = (TextView) view.findViewById(R.id.tv_comment_item_userName);
			holder.tv_time = (TextView) view.findViewById(R.id.tv_comment_item_time);
			holder.tv_content = (TextView) view.findViewById(R.id.tv_comment_item_content);
			holder.iv_thumbImg = (ImageView) view.findViewById(R.id.iv_comment_item_thumbImg);

			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		
		//关闭硬件加速
		SystemUtil.getInstance(context).closeHardwareAccelerated(holder.iv_userImg);

		if (list == null || position >= list.size()) {
			return view;
		}

		Comment c = list.get(position);

		final String userImgUrl = c.getUserImgURL();
		// Unlike the album and city adapters, layout params are set again on every bind rather
		// than only on inflation.
		holder.iv_userImg.setLayoutParams(LayoutUtil.getImageViewParams(holder.iv_userImg, userWidth, userHeight));
		holder.iv_userImg.setImageResource(R.drawable.icon_person);
		holder.iv_userImg.setTag(userImgUrl);
		if(userImgUrl != null) {
			// The avatar is cached under a name derived from its URL, while the thumbnail passes
			// null and leaves naming to the loader.
			String userImgName = UserImgUtil.getImgName(userImgUrl);
			loader.loadBitmap(holder.iv_userImg, null, userImgUrl, "head/", userImgName, 0, 0, new AsyncImageLoader.OnLoadListener() {	
				@Override
				public void onLoad(ImageView iv, LinearLayout ll, Bitmap bm,
						int w, int h) {
					if(userImgUrl.equals(iv.getTag())) {
						iv.setImageBitmap(bm);
					}
				}
			});
		}
		holder.tv_userName.setText(c.getUserName());
		// createAt is reformatted by DateUtil before display.
		holder.tv_time.setText(DateUtil.getInstance().strToStr(c.getCreateAt()));
		// Null content sets null text, which clears any text left over from a recycled row.
		holder.tv_content.setText(c.getContent() != null ? SmileyParser.getInstance(context).addSmileySpans(c.getContent()) : null);
		
		final String thumbImgUrl = c.getThumbImgURL();
		holder.iv_thumbImg.setLayoutParams(LayoutUtil.getImageViewParams(holder.iv_thumbImg, thumbWidth, thumbHeight));
		holder.iv_thumbImg.setImageResource(R.drawable.defaultpic);
		// The tag is set even when the URL is null, so a pending thumbnail load from the row's
		// previous comment fails its tag check.
		holder.iv_thumbImg.setTag(thumbImgUrl);
		if(thumbImgUrl != null) {
			loader.loadBitmap(holder.iv_thumbImg, null, thumbImgUrl, "thumb/", null, 0, 0, new AsyncImageLoader.OnLoadListener() {	
				@Override
				public void onLoad(ImageView iv, LinearLayout ll, Bitmap bm, int w, int h) {
					if(thumbImgUrl.equals(iv.getTag())) {
						iv.setImageBitmap(bm);
					}
				}
			});
		}

		return view;
	}

	class ViewHolder {
		RoundImageView iv_userImg;
		TextView tv_userName;
		TextView tv_time;
		TextView tv_content;
		ImageView iv_thumbImg;
	}
}
