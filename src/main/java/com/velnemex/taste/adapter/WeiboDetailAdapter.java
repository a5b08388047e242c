/*
 * Lists the shops linked to a weibo detail, one row per Shop, numbered from 01. getView reuses
 * recycled rows through a ViewHolder tag and binds each Shop's name, status, station, area,
 * category and cost. Shops whose status is not zero are flagged in red with an extra suffix after
 * the name.
 */
package com.velnemex.taste.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velnemex.taste.R;
import com.velnemex.taste.entity.Shop;

import java.util.List;

/** 
 * @description 微博详情中关联的商家列表
 */
public class WeiboDetailAdapter extends BaseAdapter{
	private Context context;
	private LayoutInflater inflater;
	private List<Shop> list;
	
	/**
	 * @description 构造方法
	 */
	public WeiboDetailAdapter(Context context, List<Shop> list){
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.list = list;
	}

	@Override
	public int getCount() {
		// A null list shows no rows.
		return list != null ? list.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Unlike the ranking adapter, this adapter returns the Shop at the position.
		return list != null ? list.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// Only a freshly inflated row looks up its views; recycled rows take the holder from the
		// tag.
		if(convertView == null){
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.rel_shop_item, null);
			holder.tv_index = (TextView) convertView.findViewById(R.id.tv_rel_shop_item_index);
			holder.tv_title = (TextView) convertView.findViewById(R.id.tv_rel_shop_item_title);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_rel_shop_item_name);
			holder.tv_distance = (TextView) convertView.findViewById(R.id.tv_rel_shop_item_distance);
			holder.tv_area = (TextView) convertView.findViewById(R.id.tv_rel_shop_item_area);
			holder.tv_cate = (TextView) convertView.findViewById(R.id.tv_rel_shop_item_cate);
			holder.tv_cost = (TextView) convertView.findViewById(R.id.tv_rel_shop_item_cost);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Positions past the end of the list return the view without rebinding it.
		if(list != null && position < list.size()){
			Shop shop = list.get(position);
			//序号
			String indexStr;
			// Single-digit numbers get a leading zero: position 0 shows "01", and position 9 shows
			// "10".
			if(position + 1 < 10){
				indexStr = "0" + String.valueOf(position + 1);
			}else{
				indexStr = String.valueOf(position + 1);
			}
			holder.tv_index.setText(indexStr);
			//标题
			holder.tv_title.setText(shop.getTitle());
			//餐厅名称
			holder.tv_name.setText(shop.getName());
			// Any non-zero status appends the stop-collect text and turns the name red; status 0
			// gives the layout's own color back to a recycled row.
			if(shop.getShopDataStatus() != 0){ //餐厅状态不是0时，名称后追加停止收录提示并标红
				// Appended right after the name was reset by setText, so the suffix appears once
				// even on a recycled row.
				holder.tv_name.append(context.getString(R.string.stop_collect));
				holder.tv_name.setTextColor(Color.RED);
			}else{
				holder.tv_name.setTextColor(context.getResources().getColor(R.color.black_custom));
			}
			//距离处显示站点名称
			holder.tv_distance.setText(shop.getStationName());
			//餐厅所属商圈
			holder.tv_area.setText(shop.getShopArea());
			//餐厅二级分类
			holder.tv_cate.setText(shop.getCate());
			//餐厅人均
			holder.tv_cost.setText("人均:" + shop.getCost());
		}
		
		return convertView;
	}
	
	/**
	 * Holds one row's text views, stored as that row's tag.
	 */
	class ViewHolder{
		private TextView tv_index;		//序号
		private TextView tv_title;		//标题
		private TextView tv_name;		//餐厅名称
		private TextView tv_distance;	//餐厅与用户的距离
		private TextView tv_area;		//所属商圈
		private TextView tv_cate;		//二级分类
		private TextView tv_cost;		//餐厅人均
	}
}
