/*
 * Lists shops as numbered rows with title, name, distance, area, category and per-person cost. In
 * the constructor LocationUtil.validateCity decides whether distances are shown; if it returns
 * true, the user's latitude and longitude are parsed once from the preference strings lat and lng.
 * getView then measures each shop from that point with DistanceUtil and formats the result by
 * size. setList replaces the data and refreshes the list at once.
 */
package com.velnemex.taste.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnemex.taste.R;
import com.velnemex.taste.entity.Shop;
import com.velnemex.taste.util.DistanceUtil;
import com.velnemex.taste.util.LocationUtil;
import com.velnemex.taste.util.PreferencesUtil;

import java.util.List;

public class RelShopAdapter extends BaseAdapter {

	private List<Shop> list;
	private Context context;
	private LayoutInflater inflater;
	private double lat;
	private double lng;
	/**
	 * Fixed at construction, so a later change of city is reflected only by a new adapter.
	 */
	private boolean isCurrentCity;

	public RelShopAdapter(Context context, List<Shop> list) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.list = list;

		isCurrentCity = LocationUtil.getInstance(context).validateCity();
		if (isCurrentCity) {
			// Both preferences must hold parseable numbers whenever validateCity returns true, or
			// parseDouble throws here.
			lat = Double.parseDouble(PreferencesUtil.getInstance(context)
					.getPref().getString("lat", null));
			lng = Double.parseDouble(PreferencesUtil.getInstance(context)
					.getPref().getString("lng", null));
		}
	}
	
	public void setList(List<Shop> list) {
		this.list = list;
		this.notifyDataSetChanged();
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
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.rel_shop_item, null);

			holder.tv_index = (TextView) convertView
					.findViewById(R.id.tv_rel_shop_item_index);
			holder.tv_title = (TextView) convertView
					.findViewById(R.id.tv_rel_shop_item_title);

			holder.tv_name = (TextView) convertView
					.findViewById(R.id.tv_rel_shop_item_name);
			holder.ll_distance = (LinearLayout) convertView
					.findViewById(R.id.ll_rel_shop_item_distance);
			holder.tv_distance = (TextView) convertView
					.findViewById(R.id.tv_rel_shop_item_distance);

			holder.tv_area = (TextView) convertView
					.findViewById(R.id.tv_rel_shop_item_area);
			holder.tv_cate = (TextView) convertView
					.findViewById(R.id.tv_rel_shop_item_cate);
			holder.tv_cost = (TextView) convertView
					.findViewById(R.id.tv_rel_shop_item_cost);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Shop s = null;
		if (list != null && position < list.size()) {
			s = list.get(position);
			// Hot shops get the org_dot background behind the index, all others gray_dot.
			if (s.isHotShop()) {
				holder.tv_index.setBackgroundResource(R.drawable.org_dot);
			} else {
				holder.tv_index.setBackgroundResource(R.drawable.gray_dot);
			}
			holder.tv_index.setTextColor(Color.WHITE);
			String index = null;
			// Positions are shown from 1 and padded to two digits: position 0 shows 01, position 9
			// shows 10.
			if (position + 1 < 10) {
				index = "0" + String.valueOf(position + 1);
			} else {
				index = String.valueOf(position + 1);
			}
			holder.tv_index.setText(index);
			holder.tv_title.setText(s.getTitle());

			holder.tv_name.setText(s.getName());
			// A non-zero data status adds a marker string and turns the name red; otherwise a
			// recycled row gets the layout's own color back (the text is set anew above).
			if (s.getShopDataStatus() != 0) {
				holder.tv_name.append(context.getString(R.string.stop_collect));
				holder.tv_name.setTextColor(Color.RED);
			} else {
				holder.tv_name.setTextColor(context.getResources().getColor(R.color.black_custom));
			}
			if (isCurrentCity) {
				double distance = DistanceUtil.getDistance(lat, lng,
						s.getLat(), s.getLng());
				// Distances of 1000 or more show whole kilometres truncated, 2500 giving 2km; from
				// 100 up they round down to hundreds, 450 giving 400m; below that the raw double
				// prints, such as 57.3m.
				if (distance >= 1000) {
					holder.tv_distance.setText(((int) (distance / 1000)) + "km");
				} else if (distance >= 100 && distance < 1000) {
					holder.tv_distance.setText(((int) (distance / 100)) * 100
							+ "m");
				} else {
					holder.tv_distance.setText(distance + "m");
				}
			} else {
				holder.ll_distance.setVisibility(View.INVISIBLE);
			}
			holder.tv_area.setText(s.getShopArea());
			holder.tv_cate.setText(s.getCate());
			// A positive cost is shown after the label; zero or below shows the fallback text
			// instead.
			holder.tv_cost.setText("人均:"
					+ (s.getCost() > 0 ? s.getCost() : "暂无"));
		}

		return convertView;
	}

	/**
	 * Caches one row's child views; stored as the row's tag.
	 */
	class ViewHolder {
		private TextView tv_index, tv_title;
		private TextView tv_name;
		private LinearLayout ll_distance;
		private TextView tv_distance;
		private TextView tv_area, tv_cate, tv_cost;
	}

}
