/*
 * Shows cities as rows with an icon and a name. A bitmap already held by the City is shown
 * directly. Otherwise the default icon is shown while AsyncImageLoader fetches the icon URL into
 * "metro_icon/". The view tag holds the URL a row is waiting for, and each load callback checks
 * it, so rebinding a row cancels any late result for its old city.
 */
package com.velnemex.taste.adapter;

import android.content.Context;
import android.content.res.Resources;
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
import com.velnemex.taste.entity.City;
import com.velnemex.taste.util.AsyncImageLoader;
import com.velnemex.taste.util.LayoutUtil;

import java.util.List;

public class CityAdapter extends BaseAdapter {
	private Resources res;
	private LayoutInflater inflater;
	private List<City> list;

	private AsyncImageLoader loader;
	private Bitmap iconBm;
	private int iconWidth;
	private int iconHeight;

	public CityAdapter(Context context, List<City> list) {
		this.res = context.getResources();
		this.inflater = LayoutInflater.from(context);
		this.list = list;

		loader = new AsyncImageLoader();
		
		// The default icon's size fixes the layout size of every icon view.
		iconBm = BitmapFactory.decodeResource(res, R.drawable.global_icon_default);
		iconWidth = iconBm.getWidth();
		iconHeight = iconBm.getHeight();
	}

	public void setList(List<City> list) {
		this.list = list;
	}

	/**
	 * 使用notifyDataSetChanged即可更新
	 */
	public void clearCache() {
		if (list != null) {
			list.clear();
		}
		
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list != null ? list.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return list != null? list.get(position) : null;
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
			view = inflater.inflate(R.layout.city_item, null);
			holder.iv_icon = (ImageView) view.findViewById(R.id.iv_city_item_icon);
			holder.tv_name = (TextView) view.findViewById(R.id.tv_city_item_name);

			// Sized once at inflation; recycled rows keep these params.
			holder.iv_icon.setLayoutParams(LayoutUtil.getImageViewParams(holder.iv_icon, iconWidth, iconHeight));
			
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		if (list != null && position < list.size()) {
			City c = list.get(position);
			 
			// A null city leaves the recycled row's icon and name as they were.
			if(c != null) {
				final Bitmap iconBmp = c.getIconBmp();
				// A late load of the city this row showed before no longer matches the tag.
				holder.iv_icon.setTag(null);
				if(iconBmp != null) {
					// No load is started here, and the tag was just cleared, so a pending load for
					// this view is ignored.
					holder.iv_icon.setImageBitmap(iconBmp);
				} else {
					final String iconUrl = c.getIconUrl();
					holder.iv_icon.setImageResource(R.drawable.global_icon_default);
					
					if(iconUrl != null) {
						holder.iv_icon.setTag(iconUrl);
						loader.loadBitmap(holder.iv_icon, null, iconUrl, "metro_icon/",
								null, 0, 0, new AsyncImageLoader.OnLoadListener() {
							@Override
							public void onLoad(ImageView iv,
									LinearLayout ll, Bitmap bm, int w, int h) {
								// If no bitmap arrives while the tag still matches, the default
								// icon is set; a row rebound to another city is left alone.
								if (iconUrl.equals(iv.getTag()) && bm != null) {
									iv.setImageBitmap(bm);
								} else if (iconUrl.equals(iv.getTag())) {
									iv.setImageResource(R.drawable.global_icon_default);
								}
							}
						});
					} 
				}
				
				holder.tv_name.setText(c.getName());
			}
		}

		return view;
	}

	class ViewHolder {
		ImageView iv_icon;
		TextView tv_name;
	}
}
