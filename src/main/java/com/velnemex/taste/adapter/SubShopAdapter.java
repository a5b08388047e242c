/*
 * Shows shops as numbered rows built from a reusable view holder. Each row fills its index, name,
 * optional station, address, area, category and average cost from the Shop at the same position.
 * The adapter keeps a reference to the caller's list: setList replaces it and refreshes, while
 * clear empties that same list object in place.
 */
package com.velnemex.taste.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnemex.taste.R;
import com.velnemex.taste.entity.Shop;

import java.util.List;

public class SubShopAdapter extends BaseAdapter 
{

	private LayoutInflater inflater;
	private List<Shop> list;  //商家列表
	
	public SubShopAdapter(Context context, List<Shop> list)
	{
	    inflater = LayoutInflater.from(context);
	    this.list = list;
	}
	
	public void setList(List<Shop> list)
	{
		this.list = list;
		notifyDataSetChanged();  //更新界面
	}
	
	//清空，安全移除集合内的所有元素
	public void clear()
	{
		// Clears the caller's own list, since the reference is shared, and does not call
		// notifyDataSetChanged, so the caller must refresh the view itself.
		if(list != null)
			list.clear();   //清理集合，移除其内的所有元素
	}
	
	
	@Override
	public int getCount()
	{
		if(list != null)
			return list.size();
		else
			return 0;
	}

	
	@Override
	public Object getItem(int position)
	{
		if(list != null)
			return list.get(position);
		else
			return null;
	}

	
	@Override
	public long getItemId(int position)
	{
		return position;
	}

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ViewHolder holder;
		if(convertView == null)
		{
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.sub_shop_item, null);
			holder.tv_index = (TextView)convertView.findViewById(R.id.tv_sub_shop_item_index);
			holder.tv_name = (TextView)convertView.findViewById(R.id.tv_sub_shop_item_name);
			holder.ll_station = (LinearLayout)convertView.findViewById(R.id.ll_sub_shop_item_station);
			holder.tv_station = (TextView)convertView.findViewById(R.id.tv_sub_shop_item_station);
			holder.tv_addr = (TextView)convertView.findViewById(R.id.tv_sub_shop_item_addr);
			holder.tv_area = (TextView)convertView.findViewById(R.id.tv_sub_shop_item_area);
			holder.tv_cate = (TextView)convertView.findViewById(R.id.tv_sub_shop_item_cate);
			holder.tv_cost = (TextView)convertView.findViewById(R.id.tv_sub_shop_item_cost);
			convertView.setTag(holder);
		}
		else
			holder = (ViewHolder)convertView.getTag();
		
		
		if(list != null && position < list.size())
		{
			Shop s = list.get(position);
			
			String index = null;  //序号
			// Pads one-digit row numbers to two digits: position 0 shows "01", position 8 shows
			// "09" and position 9 shows "10".
			if(position + 1 < 10)
				index = "0" + String.valueOf(position + 1);
			else
				index = String.valueOf(position + 1);
		    holder.tv_index.setText(index);  //序号
		    
		    holder.tv_name.setText(s.getName());  //商家名
		    
		    // A null or blank station name hides the station row with INVISIBLE, which keeps its
		    // space in the layout, rather than GONE.
		    if(s.getStationName() != null && !s.getStationName().trim().equals(""))
		    {
		    	holder.ll_station.setVisibility(LinearLayout.VISIBLE);
		    	holder.tv_station.setText(s.getStationName());
		    }
		    else
		    	holder.ll_station.setVisibility(LinearLayout.INVISIBLE);
		    holder.tv_addr.setText(s.getAddress());  //商家地址
		    holder.tv_area.setText(s.getShopArea());  //商家区域
		    holder.tv_cate.setText(s.getCate());  //商家分类
		    // A cost of zero or less shows "暂无" instead of a number, while a cost of 45 reads
		    // "人均:45".
		    holder.tv_cost.setText("人均:" + (s.getCost() > 0 ? s.getCost() : "暂无"));  //商家消费
		}
		
		return convertView;
	}

	
	/**
	 * Holds the row's child views and is stored as the row's tag, so recycled rows skip repeated
	 * findViewById lookups.
	 */
	class ViewHolder
	{
		TextView tv_index;  //索引
		TextView tv_name;  //名字
		LinearLayout ll_station;  //站点
		TextView tv_station;  //站点
		TextView tv_addr;  //地址
		TextView tv_area;  //区域
		TextView tv_cate;  //分类
		TextView tv_cost;  //均价
	}

}
