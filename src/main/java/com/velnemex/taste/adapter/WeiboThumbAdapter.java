/*
 * Supplies one ImageView per image URL in a fixed array. Each view is sized to the given width and
 * to a height that equals the width or, when isFall is set, comes from that position's
 * width-to-height ratio. Each row is built once and kept in map by position, and since the inputs
 * are fixed at construction, nothing is ever bound again. The image is fetched through
 * AsyncImageLoader and scaled and center-cropped to the row's size when it arrives.
 */
package com.velnemex.taste.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velnemex.taste.R;
import com.velnemex.taste.util.AsyncImageLoader;
import com.velnemex.taste.util.TextUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 微博贴图Adapter
 */
public class WeiboThumbAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private boolean isFall;
	private String[] thumbImgUrls, ratios;
	private int width;
	private AsyncImageLoader loader;
	/**
	 * Built rows keyed by position; a cached row is returned without any rebinding, and
	 * convertView is ignored.
	 */
	private Map<Integer, View> map;

	/**
	 * 
	 * @param context
	 * @param thumbImgUrls
	 *            地址数组
	 * @param isFall
	 *            是否按宽高比计算图片高度
	 * @param width
	 *            图片宽度
	 * @param ratios
	 *            宽高比列表
	 */
	public WeiboThumbAdapter(Context context, String[] thumbImgUrls,
			boolean isFall, int width, String[] ratios) {
		inflater = LayoutInflater.from(context);
		this.thumbImgUrls = thumbImgUrls;
		this.isFall = isFall;
		this.width = width;
		this.ratios = ratios;
		loader = new AsyncImageLoader();
		map = new HashMap<Integer, View>();
	}

	@Override
	public int getCount() {
		return thumbImgUrls != null ? thumbImgUrls.length : 0;
	}

	@Override
	public Object getItem(int position) {
		return thumbImgUrls != null ? thumbImgUrls[position] : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = map.get(position);
		if (view == null) {
			ViewHolder holder = new ViewHolder();
			view = inflater.inflate(R.layout.weibo_thumb_item, null);
			holder.iv_thumbImg = (ImageView) view
					.findViewById(R.id.iv_weibo_thumb_item);

			// Square by default; with isFall and a non-blank ratio, height = width / ratio, e.g.
			// width 300 with "1.5" gives 200 and with "0.75" gives 400. ratios must be at least as
			// long as thumbImgUrls, and a non-numeric ratio throws NumberFormatException.
			int height = width;
			if (isFall) {
				if (ratios != null) {
					String ratio = ratios[position];
					if (ratio != null && !ratio.trim().equals("")) {
						double r = Double.parseDouble(ratio);
						height = (int) (width / r);
					}
				}
			}
			holder.iv_thumbImg.setLayoutParams(new LinearLayout.LayoutParams(
					width, height));

			// The URL is rewritten with the thumbnail/ segment before loading, and the tag stores
			// this rewritten form, which the callback compares against.
			final String thumbImgUrl = TextUtil.getInstance().replaceWeiboImgUrl(
					thumbImgUrls[position], "thumbnail/");
			final String dirName = "thumbnail/";
			holder.iv_thumbImg.setImageResource(R.drawable.defaultpic);
			holder.iv_thumbImg.setTag(thumbImgUrl);
			// The computed width and height go to the loader as well as into the layout params.
			loader.loadBitmap(holder.iv_thumbImg, null, thumbImgUrl, dirName,
					null, width, height, new AsyncImageLoader.OnLoadListener() {
						@Override
						public void onLoad(ImageView iv, LinearLayout ll,
								Bitmap bm, int w, int h) {
							if (thumbImgUrl.equals(iv.getTag())) {
								// extractThumbnail scales and center-crops the bitmap to the w and
								// h the loader hands back.
								iv.setImageBitmap(ThumbnailUtils
										.extractThumbnail(bm, w, h));
							}
						}
					});

			map.put(position, view);
		}
		return view;
	}

	class ViewHolder {
		ImageView iv_thumbImg;
	}
}
