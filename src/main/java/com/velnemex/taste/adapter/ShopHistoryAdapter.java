/*
 * Binds a list of Shop records to shop_history_item rows using the holder pattern: views are
 * looked up once per inflated row and cached in its tag, then each bind fills name, category,
 * station, cost and rating from the shop at that position. setList swaps the backing list and
 * clear empties it in place; neither notifies the view, so calling notifyDataSetChanged is left to
 * the caller.
 */
package com.velnemex.taste.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.velnemex.taste.R;
import com.velnemex.taste.entity.Shop;

import java.util.List;

/**
 * 商店历史适配器
 *
 */
public class ShopHistoryAdapter extends BaseAdapter
{
	private LayoutInflater inflater;
	private List<Shop> list;
	
	public ShopHistoryAdapter(Context context,List<Shop> list)
	{
		this.inflater = LayoutInflater.from(context);
		this.list = list;
	}
	
	public void setList(List<Shop> list)
	{
		this.list = list;
	}
	
	public void clear()
	{
		if(this.list!=null)
		{
			this.list.clear();
		}
	}

	@Override
	public int getCount()
	{
		return this.list!=null?this.list.size():0;
	}

	@Override
	public Object getItem(int position)
	{
		return this.list!=null?this.list.get(position):null;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position,View convertView,ViewGroup parent)
	{
		ViewHolder holder;
		if(convertView==null)
		{
			holder = new ViewHolder();
			convertView = this.inflater.inflate(R.layout.shop_history_item, null);
			holder.tv_name = (TextView)convertView.findViewById(R.id.tv_shop_history_item_name);
			holder.tv_cate = (TextView)convertView.findViewById(R.id.tv_shop_history_item_cate);
			holder.tv_cost = (TextView)convertView.findViewById(R.id.tv_shop_history_item_cost);
			holder.tv_stationName = (TextView)convertView.findViewById(R.id.tv_shop_history_item_stationName);
			holder.rb_rate = (RatingBar)convertView.findViewById(R.id.rb_shop_history_item_rate);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)convertView.getTag();
		}
		// Positions past the list end leave the row as it was rather than throwing.
		if(this.list!=null&&position<this.list.size())
		{
			Shop shop = this.list.get(position);
			holder.tv_name.setText(shop.getName());
			// A null station or a cost of zero or less sets null text, blanking the field so a
			// recycled row shows nothing from its earlier shop; a cost of 35 shows as the label
			// followed by 35.
			holder.tv_stationName.setText(shop.getStationName()!=null?shop.getStationName()+"站":null);
			holder.tv_cate.setText(shop.getCate());
			holder.tv_cost.setText(shop.getCost()>0?"人均："+shop.getCost():null);
			holder.rb_rate.setRating(shop.getRate());
		}
		return convertView;
	}

	class ViewHolder
	{
		TextView tv_name;
		TextView tv_cate;
		TextView tv_cost;
		TextView tv_stationName;
		RatingBar rb_rate;
	}
}
