/*
 * Backs a list of albums with recycled rows: each row keeps its views in a ViewHolder stored as
 * the view's tag and shows the album name, a type marker and a thumbnail loaded in the background.
 * Thumbnails are stretched to the exact pixel size of the loading placeholder drawable, which is
 * read once in the constructor. clear empties the list and recycles the loader's bitmaps, so the
 * load callback also checks whether a bitmap has been recycled.
 */
package com.velnemex.taste.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnemex.taste.R;
import com.velnemex.taste.entity.Album;
import com.velnemex.taste.util.AsyncImageLoader;
import com.velnemex.taste.util.LayoutUtil;

import java.util.List;

public class AlbumHistoryListAdapter extends BaseAdapter {
	
	private Resources res;
	
	private LayoutInflater inflater;
	
	private List<Album> list;
	
	private AsyncImageLoader loader;
	
	private Bitmap thumbBm;
	
	private int thumbWidth;
	
	private int thumbHeight;

	public AlbumHistoryListAdapter(Activity activity, List<Album> list) {
		res = activity.getResources();
		inflater = LayoutInflater.from(activity);
		this.list = list;
		loader = new AsyncImageLoader();
		thumbBm = BitmapFactory.decodeResource(res, R.drawable.zj_loading);
		thumbWidth = thumbBm.getWidth();
		thumbHeight = thumbBm.getHeight();
	}
	
	/**
	 * Replaces the list without notifying the view; the caller has to call notifyDataSetChanged.
	 */
	public void setList(List<Album> list) {
		this.list = list;
	}

	public void clear() {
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
		// Returns null when there is no list or when position equals the list size, as for a row
		// past the data.
		return list != null && position != list.size() ? list.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		ViewHolder holder = null;
		if (v == null) {
			holder = new ViewHolder();
			v = inflater.inflate(R.layout.album_list_item, null);
			holder.tv_albumName = (TextView) v.findViewById(R.id.tv_album_list_item_albumName);
			holder.iv_thumbImg = (ImageView) v.findViewById(R.id.iv_album_list_item_thumbImg);
			holder.iv_shadow = (ImageView) v.findViewById(R.id.iv_album_list_item_shadow);
			holder.iv_type = (ImageView) v.findViewById(R.id.iv_album_list_item_type);
			holder.iv_thumbImg.setLayoutParams(LayoutUtil.getImageViewParams(holder.iv_thumbImg, thumbWidth, thumbHeight));
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		Album album = list.get(position);
		holder.tv_albumName.setText(album.getAlbumName());
		// Only albums of type 2 show the type marker.
		holder.iv_type.setVisibility(album.getAlbumType() == 2 ? View.VISIBLE : View.GONE);
		final String thumbImgUrl = album.getAlbumThumbImgURL();
		holder.iv_thumbImg.setImageResource(R.drawable.zj_loading);
		// The tag is set even for a null URL, so a recycled row drops the previous album's tag and
		// a late callback for that album fails the equality check.
		holder.iv_thumbImg.setTag(thumbImgUrl);
		if (thumbImgUrl != null) {
			loader.loadBitmap(holder.iv_thumbImg, null, thumbImgUrl, "album/", null, 0, 0,
					new AsyncImageLoader.OnLoadListener() {
						@Override
						public void onLoad(ImageView iv, LinearLayout ll, Bitmap bm, int reqWidth, int reqHeight) {
							// A bitmap already recycled by clear, or one for an album this row no
							// longer shows, is ignored.
							if (bm != null && !bm.isRecycled() && thumbImgUrl.equals(iv.getTag())) {
								iv.setImageBitmap(bitmapScale(bm));
							}
						}
					});
		}
		return v;
	}
	
	/**
	 * Stretches src to thumbWidth by thumbHeight, scaling each axis on its own so the aspect ratio
	 * may change; with a 300×200 placeholder, a 600×300 source is scaled by 0.5 and about 0.667. A
	 * null source gives null.
	 */
	private Bitmap bitmapScale(Bitmap src) {
		Bitmap bm = null;
		if (src != null) {
			int w = src.getWidth();
			int h = src.getHeight();
			float sca_w = thumbWidth * 1f / w * 1f;
			float sca_h = thumbHeight * 1f / h * 1f;
			Matrix m = new Matrix();
			m.postScale(sca_w, sca_h);
			bm = Bitmap.createBitmap(src, 0, 0, w, h, m, false);
		}
		return bm;
	}
	
	class ViewHolder {
		TextView tv_albumName;
		ImageView iv_thumbImg;
		ImageView iv_shadow;
		ImageView iv_more;
		ImageView iv_type;
	}
}
