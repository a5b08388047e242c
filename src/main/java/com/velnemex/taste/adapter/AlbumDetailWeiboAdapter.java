/*
 * Inflates one row per weibo of a shop and appends the rows directly to a given LinearLayout,
 * rather than serving a list view. The constructor decodes two placeholder drawables only to read
 * their pixel sizes, which then fix the size of every avatar and thumbnail view. getView appends
 * all rows on each call, so it should run once per layout. AlbumDetailAdapter creates one instance
 * per shop page and calls it once, when that page is first built.
 */
package com.velnemex.taste.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnemex.taste.R;
import com.velnemex.taste.entity.Weibo;
import com.velnemex.taste.util.AsyncImageLoader;
import com.velnemex.taste.util.LayoutUtil;
import com.velnemex.taste.util.SmileyParser;
import com.velnemex.taste.util.SystemUtil;
import com.velnemex.taste.util.UserImgUtil;
import com.velnemex.taste.widget.RoundImageView;

import java.util.List;

public class AlbumDetailWeiboAdapter {
	
	private Context context;
	
	private LayoutInflater inflater;
	
	private List<Weibo> list;
	
	private AsyncImageLoader loader;
	
	private int small;
	
	private Bitmap userBm;
	
	private Bitmap thumbBm;
	
	private int userWidth;
	
	private int userHeight;
	
	private int thumbWidth;
	
	private int thumbHeight;
	
	/**
	 * small is the text size in pixels for names and content; list must be non-null, because
	 * getView reads its size directly.
	 */
	public AlbumDetailWeiboAdapter(Context context, List<Weibo> list, int small) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.list = list;
		loader = new AsyncImageLoader();
		this.small = small;
		thumbBm = BitmapFactory.decodeResource(context.getResources(), R.drawable.defaultpic);
		thumbWidth = thumbBm.getWidth();
		thumbHeight = thumbBm.getHeight();
		userBm = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_person);
		userWidth = userBm.getWidth();
		userHeight = userBm.getHeight();
	}
	
	public void getView(LinearLayout ll) {
		// An empty list adds nothing to ll.
		for (int i = 0; i < list.size(); i++) {
			View view = inflater.inflate(R.layout.album_detail_shop_item_weibo_item, null);
			ViewHolder holder = new ViewHolder();
			holder.iv_userImg = (RoundImageView) view.findViewById(R.id.iv_album_detail_shop_item_weibo_item_userImg);
			holder.tv_name = (TextView) view.findViewById(R.id.tv_album_detail_shop_item_weibo_item_name);
			holder.tv_content = (TextView) view.findViewById(R.id.tv_album_detail_shop_item_weibo_item_content);
			holder.iv_thumbImg = (ImageView) view.findViewById(R.id.iv_album_detail_shop_item_weibo_item_thumbImg);
			SystemUtil.getInstance(context).closeHardwareAccelerated(holder.iv_userImg);
			holder.tv_name.setTextSize(TypedValue.COMPLEX_UNIT_PX, small);
			holder.tv_content.setTextSize(TypedValue.COMPLEX_UNIT_PX, small);
			final Weibo weibo = list.get(i);
			// 用户图片
			final String userImgUrl = weibo.getUserSmallImgURL();
			// The avatar view takes the icon_person drawable's own pixel size and shows that
			// drawable until a download arrives.
			holder.iv_userImg.setLayoutParams(LayoutUtil.getImageViewParams(holder.iv_userImg, userWidth, userHeight));
			holder.iv_userImg.setImageResource(R.drawable.icon_person);
			if (userImgUrl != null) {
				// The name from UserImgUtil is passed to the loader along with the URL; the
				// callback applies the bitmap only while the view's tag is still this URL.
				final String userImgName = UserImgUtil.getImgName(userImgUrl);
				holder.iv_userImg.setTag(userImgUrl);
				loader.loadBitmap(holder.iv_userImg, null, userImgUrl, "head/", userImgName, 0, 0,
						new AsyncImageLoader.OnLoadListener() {
							@Override
							public void onLoad(ImageView iv, LinearLayout ll, Bitmap bm, int reqWidth, int reqHeight) {
								if (userImgUrl.equals(iv.getTag())) {
									iv.setImageBitmap(bm);
								}
							}
						});
			}
			// 用户昵称
			holder.tv_name.setText(weibo.getUserName());
			// 微头条
			holder.tv_content.setText(weibo.getWeiboContent() != null ? SmileyParser.getInstance(context).addSmileySpans(weibo.getWeiboContent()) : null);
			// 头条图片
			final String thumbImgUrl = weibo.getWeiboThumbImgURL();
			// The thumbnail view is sized to the defaultpic drawable, and loaded bitmaps are set
			// into it without scaling.
			holder.iv_thumbImg.setLayoutParams(LayoutUtil.getImageViewParams(holder.iv_thumbImg, thumbWidth, thumbHeight));
			holder.iv_thumbImg.setImageResource(R.drawable.defaultpic);
			if (thumbImgUrl != null) {
				holder.iv_thumbImg.setTag(thumbImgUrl);
				loader.loadBitmap(holder.iv_thumbImg, null, thumbImgUrl, "thumbnail/", null, 0, 0,
						new AsyncImageLoader.OnLoadListener() {
							@Override
							public void onLoad(ImageView iv, LinearLayout ll, Bitmap bm, int reqWidth, int reqHeight) {
								if (thumbImgUrl.equals(iv.getTag())) {
									iv.setImageBitmap(bm);
								}
							}
						});
			}
			// Rows are added in list order, each below the ones already in ll.
			ll.addView(view);
		}
	}
	
	class ViewHolder {
		RoundImageView iv_userImg;
		TextView tv_name;
		TextView tv_content;
		ImageView iv_thumbImg;
	}

}
