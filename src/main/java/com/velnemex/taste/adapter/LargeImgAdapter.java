/*
 * Shows an array of image URLs as rows of screen-sized pictures. Each bind sizes the ImageView to
 * the screen, rewrites the URL with bmiddle/ and loads it through the shared AsyncImageLoader,
 * handing over the row's loading layout. The callback scales the bitmap to the screen width with
 * bitmapScale and hides that loading layout, but only if the view's tag still matches the URL.
 * clear drops the array so getCount becomes 0, and clearCache also calls the loader's
 * recycleBitmap.
 */
package com.velnemex.taste.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velnemex.taste.R;
import com.velnemex.taste.util.AsyncImageLoader;
import com.velnemex.taste.util.LayoutUtil;
import com.velnemex.taste.util.SystemUtil;
import com.velnemex.taste.util.TextUtil;

public class LargeImgAdapter extends BaseAdapter {

	private String[] thumbImgUrls;
	private LayoutInflater inflater;
	private AsyncImageLoader loader;
	/**
	 * Both screen dimensions are read once in the constructor and used for every row's size and
	 * for bitmapScale.
	 */
	private int screenWidth;
	private int screenHeight;

	public LargeImgAdapter(Activity activity, String[] thumbImgUrls) {
		this.inflater = LayoutInflater.from(activity);
		this.thumbImgUrls = thumbImgUrls;
		loader = new AsyncImageLoader();
		screenWidth = SystemUtil.getInstance(activity).getMetrics().widthPixels;
		screenHeight = SystemUtil.getInstance(activity).getMetrics().heightPixels;
	}

	/**
	 * Nulls the array rather than emptying it, so getCount returns 0 and getItem returns null
	 * afterwards.
	 */
	public void clear() {
		if (thumbImgUrls != null) {
			thumbImgUrls = null;
		}
		this.notifyDataSetChanged();
	}

	public void clearCache() {
		clear();
		if (loader != null) {
			loader.recycleBitmap();
		}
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
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.large_img_item, null);

			holder.ll_load = (LinearLayout) convertView
					.findViewById(R.id.ll_large_img_item_load);
			holder.iv_img = (ImageView) convertView
					.findViewById(R.id.iv_large_img_item);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Out-of-range positions, or a cleared array, leave the row as it was.
		if (thumbImgUrls != null && position < thumbImgUrls.length) {
			holder.iv_img.setLayoutParams(LayoutUtil.getImageViewParams(
					holder.iv_img, screenWidth, screenHeight));
			holder.iv_img.setScaleType(ImageView.ScaleType.FIT_CENTER);
			if (thumbImgUrls != null
					&& thumbImgUrls[position] != null
					&& !thumbImgUrls[position].trim().equals("")) {
				final String largeImgUrl = TextUtil.getInstance().replaceWeiboImgUrl(
						thumbImgUrls[position], "bmiddle/");
				holder.iv_img.setTag(largeImgUrl);
				// The loading layout is passed along so the callback can hide it once the picture
				// arrives.
				loader.loadBitmap(holder.iv_img, holder.ll_load, largeImgUrl,
						"bmiddle/", null, 0, 0,
						new AsyncImageLoader.OnLoadListener() {
							@Override
							public void onLoad(ImageView iv, LinearLayout ll,
									Bitmap bm, int width, int height) {
								if (largeImgUrl.equals(iv.getTag())) {
									iv.setImageBitmap(bitmapScale(bm));
									if (ll != null) {
										ll.setVisibility(View.GONE);
									}
								}
							}
						});
			} else {
				// No picture here: the previous item's picture and pending load are dropped.
				holder.iv_img.setTag(null);
				holder.iv_img.setImageDrawable(null);
			}
		}

		return convertView;
	}

	class ViewHolder {
		LinearLayout ll_load;
		ImageView iv_img;
	}

	/**
	 * Scales both sides by screenWidth over the bitmap width, keeping the aspect: a 440x300 bitmap
	 * on a 1080 px wide screen gets scale about 2.45 and becomes roughly 1080x736. A null source
	 * returns null, which clears the ImageView.
	 */
	private Bitmap bitmapScale(Bitmap src) {
		Bitmap dst = null;
		if (src != null) {
			int width = src.getWidth();
			int height = src.getHeight();
			float scale = (float) screenWidth / (float) width;
			Matrix matrix = new Matrix();
			matrix.postScale(scale, scale);
			dst = Bitmap.createBitmap(src, 0, 0, width, height, matrix, false);
		}
		return dst;
	}

}
