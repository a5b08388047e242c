/*
 * Adapts an album list for an Android list view, laid out as two fixed header rows, the album
 * rows, an optional filler row and a footer. The header at position 0 shows the album radio button
 * checked, and the header at position 1 shows the weibo radio button unchecked; tapping the weibo
 * button posts message 91 to the handler. Album rows map position p to list index p - 2. Their
 * thumbnails are fetched by AsyncImageLoader into "album/" and scaled to the loading placeholder's
 * size. The cached count in size drives both getCount and getView, so the list must be replaced
 * through setList or emptied through clear.
 */
package com.velnemex.taste.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.velnemex.taste.R;
import com.velnemex.taste.entity.Album;
import com.velnemex.taste.util.AsyncImageLoader;
import com.velnemex.taste.util.LayoutUtil;
import com.velnemex.taste.util.SystemUtil;

import java.util.List;

public class AlbumListAdapter extends BaseAdapter {
	private Context context;
	private Resources res;
	private LayoutInflater inflater;
	private Handler handler;
	private List<Album> list;
	private View topAlbumView;
	private View topWeiboView;
	private View lastView;
	private View footerView;
	private AsyncImageLoader loader;
	private Bitmap thumbBm;
	private int thumbWidth;
	private int thumbHeight;
	/**
	 * Cached album count read by getCount and getView instead of list.size(); changing the list
	 * directly leaves it stale until setList is called.
	 */
	private int size;

	public AlbumListAdapter(Context context, List<Album> list, Handler handler) {
		this.context = context;
		this.res = context.getResources();
		this.inflater = LayoutInflater.from(context);
		this.list = list;
		this.handler = handler;
		// A null list counts as zero albums, so the list still shows both headers and the footer.
		this.size = list != null ? list.size() : 0;
		this.loader = new AsyncImageLoader();

		//下载图片默认大小
		thumbBm = BitmapFactory.decodeResource(res, R.drawable.zj_loading);
		// Every thumbnail view is laid out at these placeholder dimensions, and every loaded
		// bitmap is scaled to them.
		thumbWidth = thumbBm.getWidth();
		thumbHeight = thumbBm.getHeight();
	}

	public void setList(List<Album> list) {
		this.list = list;
		this.size = list != null ? list.size() : 0;
	}

	/**
	 * 使用notifyDataSetChanged即可更新
	 */
	public void clear() {
		if (list != null) {
			list.clear();
		}
		// Resetting size before notifying makes getCount report only the headers and footer (3
		// rows).
		size = 0;
		
		notifyDataSetChanged();
		
		if(loader != null) {
			loader.recycleBitmap();
		}
		
		// Runs after notifyDataSetChanged, so the list has already been told to redraw from the
		// emptied data.
		System.gc();
	}

	@Override
	public int getCount() {
		// Rows are 2 headers + albums + a filler when the album count is odd + 1 footer. With size
		// 4 the count is 7: albums at 2..5 and the footer at 6. With size 5 it is 9: albums at
		// 2..6, the filler at 7 and the footer at 8.
		if(size % 2 == 0) {
			return size + 3;
		} else {
			return size + 4;
		}
	}

	@Override
	public Object getItem(int position) {
		// No item object is exposed; rows read albums straight from list using position - 2.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	private TopAlbumViewHolder getTopAlbumViewHolder(TopAlbumViewHolder holder, View topView) {
		holder.rbtn_album = (RadioButton) topView.findViewById(R.id.rbtn_album_list_item_top_album);
		
		return holder;
	}
	
	private TopWeiboViewHolder getTopWeiboViewHolder(TopWeiboViewHolder holder, View topView) {
		holder.rbtn_weibo = (RadioButton) topView.findViewById(R.id.rbtn_album_list_item_top_weibo);
		
		return holder;
	}

	private ViewHolder getViewHolder(ViewHolder holder, View view) {
		holder.tv_albumName = (TextView) view
				.findViewById(R.id.tv_album_list_item_albumName);
		holder.iv_thumbImg = (ImageView) view
				.findViewById(R.id.iv_album_list_item_thumbImg);
		holder.iv_shadow = (ImageView) view
				.findViewById(R.id.iv_album_list_item_shadow);
		holder.iv_type = (ImageView) view
				.findViewById(R.id.iv_album_list_item_type);
		
		// Applied once per inflated album row, so recycled rows keep the placeholder-sized layout
		// params.
		holder.iv_thumbImg.setLayoutParams(LayoutUtil.getImageViewParams(
				holder.iv_thumbImg, thumbWidth, thumbHeight));

		return holder;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// Header rows are inflated anew on every call and remembered in fields, so the recycling
		// check below can tell them apart from album rows.
		if (position == 0) {//图集
			TopAlbumViewHolder holder = new TopAlbumViewHolder();
			
			topAlbumView = inflater.inflate(R.layout.album_list_item_top_album, null);
			holder = getTopAlbumViewHolder(holder, topAlbumView);
			holder.rbtn_album.setChecked(true);
			holder.rbtn_album.setTextColor(res.getColor(R.color.white));
			view = topAlbumView;
		} else if(position == 1) {//微相册
			TopWeiboViewHolder holder = new TopWeiboViewHolder();
			
			topWeiboView = inflater.inflate(R.layout.album_list_item_top_weibo, null);
			holder = getTopWeiboViewHolder(holder, topWeiboView);
			holder.rbtn_weibo.setChecked(false);
			holder.rbtn_weibo.setTextColor(res.getColor(R.color.black_custom3));
			holder.rbtn_weibo.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					if(handler != null) {
						// Sends what = 91 with a Boolean true as obj; the album header's button
						// gets no listener.
						handler.obtainMessage(91, true).sendToTarget();
					}
				}
			});
			view = topWeiboView;
		} else if(size % 2 != 0 && position == size + 2) {//图集列表奇数时，补齐位置
			lastView = inflater.inflate(R.layout.album_list_last_item, null);
			view = lastView;
			
			return view;
		} else if((size % 2 == 0 && position == size + 2) || (size % 2 != 0 && position == size + 3)) {//footerview
			footerView = inflater.inflate(R.layout.footerview, null);
			
			//动态设置footerview宽高
			int w = SystemUtil.getInstance(context).getMetrics().widthPixels;	
			// The footer is as wide as the screen in pixels and matches its parent's height.
			AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(w, ViewGroup.LayoutParams.MATCH_PARENT);
			
			footerView.setLayoutParams(layoutParams);
			view = footerView;
			
			return view;
		} else {
			ViewHolder holder;
			// A recycled view that is one of the special rows has no album-row children, so a
			// fresh album row is inflated instead of reusing it.
			if (view == null || view == topAlbumView || view == topWeiboView 
					|| view == lastView || view == footerView) {
				holder = new ViewHolder();
				view = inflater.inflate(R.layout.album_list_item, null);
				holder = getViewHolder(holder, view);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
				// Special rows carry no tag. This catches older header, filler or footer views
				// that no longer match the fields checked above.
				if (holder == null) {
					holder = new ViewHolder();
					view = inflater.inflate(R.layout.album_list_item, null);
					holder = getViewHolder(holder, view);
					view.setTag(holder);
				}
			}

			if (list == null || list.size() == 0) {
				return view;
			}

			// Skips the two header rows. For example, position 2 shows list index 0.
			int pos = position - 2;
			if (pos >= size) {
				return view;
			}

			final Album a = list.get(pos);

			holder.tv_albumName.setText(a.getAlbumName());
			if(a.getAlbumType() == 2) {
				holder.iv_type.setVisibility(View.VISIBLE);
			} else {
				holder.iv_type.setVisibility(View.GONE);
			}
			
			final String thumbImgUrl = a.getAlbumThumbImgURL();
			// The placeholder and a URL tag are set before the load. The callback compares the tag
			// with its URL, so a late bitmap for an album this row no longer shows is dropped.
			holder.iv_thumbImg.setImageResource(R.drawable.zj_loading);
			holder.iv_thumbImg.setTag(thumbImgUrl);
			if (thumbImgUrl != null) {
				loader.loadBitmap(holder.iv_thumbImg, null, thumbImgUrl,
						"album/", null, 0, 0, new AsyncImageLoader.OnLoadListener() {
					@Override
					public void onLoad(ImageView iv, LinearLayout ll,
							Bitmap bm, int w, int h) {
						// Null or already recycled bitmaps are ignored, and the placeholder stays.
						if (bm != null && !bm.isRecycled()) {
							if (thumbImgUrl.equals(iv.getTag())) {
								iv.setImageBitmap(bitmapScale(bm));
							}
						}
					}
				});
			}
		}

		return view;
	}
	
	class TopAlbumViewHolder {
		RadioButton rbtn_album;
	}
	
	class TopWeiboViewHolder {
		RadioButton rbtn_weibo;
	}

	class ViewHolder {
		TextView tv_albumName;
		ImageView iv_thumbImg;
		ImageView iv_shadow;
		ImageView iv_type;
		ImageView iv_more;
	}

	/**
	 * Scales each axis on its own to the placeholder size, so the aspect ratio is not kept. A
	 * 200x100 source with a 100x100 placeholder gives scaleX 0.5 and scaleY 1.0, producing
	 * 100x100. A null source returns null, and each call creates a new bitmap.
	 */
	private Bitmap bitmapScale(Bitmap src) {
		Bitmap dst = null;
		if (src != null) {
			int w = src.getWidth();
			int h = src.getHeight();

			float scaleX = (float) thumbWidth / w;
			float scaleY = (float) thumbHeight / h;

			Matrix matrix = new Matrix();
			matrix.postScale(scaleX, scaleY);
			dst = Bitmap.createBitmap(src, 0, 0, w, h, matrix, false);
		}
		
		return dst;
	}
}
