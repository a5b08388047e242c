/*
 * Backs a list of sub-areas topped by one extra "all" row. getCount adds one to the list size, and
 * getItem and getView shift positions down by one, so row 0 maps to no item and row p maps to list
 * element p-1. setList swaps both the list and the area name used in the header label, then
 * refreshes the view.
 */
package com.velnemex.taste.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velnemex.taste.R;
import com.velnemex.taste.entity.SubArea;

import java.util.List;

public class SubAreaAdapter extends BaseAdapter
{
	
	private LayoutInflater inflater;
	private List<SubArea> list;  //商区列表
	private String areaName;  //区域名字
	
	public SubAreaAdapter(Context context, List<SubArea> list, String areaName)
	{
		inflater = LayoutInflater.from(context);
		this.list = list;
		this.areaName = areaName;
	}
	
	
	public void setList(List<SubArea> list, String areaName)
	{
		this.list = list;
		this.areaName = areaName;
		notifyDataSetChanged();  //更新界面
	}
	
	
	@Override
	public int getCount()
	{
		int count = 0;
		if(list != null)
			count = list.size();
		// The +1 is the header row, so a null list still yields one row and only the header is
		// drawn.
		return count + 1;
	}

	
	@Override
	public Object getItem(int position)
	{
		// Shifted by the header row: row 0, the "all" entry, has no item.
		if(list != null && position > 0)
			return list.get(position - 1);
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
			convertView = inflater.inflate(R.layout.area_item, null);
			holder.tv_name = (TextView)convertView.findViewById(R.id.tv_area_item_name);
			//设置子项背景
			convertView.setBackgroundResource(R.drawable.bg_selector_subarea);
			//设置子项内边距
			holder.tv_name.setPadding(20,20,20,20);
			convertView.setTag(holder);
		}
		else
			holder = (ViewHolder)convertView.getTag();
		
		
		// The header reads as the area name plus " 全部" when the name is non-blank, for example "X
		// 全部", and as "全部商圈" when the name is null or blank.
		if(position == 0)
			holder.tv_name.setText((areaName != null && !areaName.trim().equals("")) ? (areaName + " 全部") : "全部商圈");
		else
			holder.tv_name.setText(list.get(position - 1).getAreaName());  //返回子区域名
		
		return convertView;
	}
	
	
	class ViewHolder
	{
		TextView tv_name;
	}

}
