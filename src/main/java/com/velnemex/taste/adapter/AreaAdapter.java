/*
 * Backs a list of areas in which one row is highlighted. The position field holds the selected row
 * index, starting at 0. setList and setPosition both trigger a redraw, so getView re-applies the
 * name and either the selected or the plain colours to each visible row.
 */
package com.velnemex.taste.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velnemex.taste.R;
import com.velnemex.taste.entity.Area;

import java.util.List;

/**
 * 主区域适配器，选中的区域高亮显示
 */
public class AreaAdapter extends BaseAdapter
{
	private Context context;
	private LayoutInflater inflater;
	private List<Area> list;  //区域列表
	/**
	 * This is a plain int with a default of 0, so row 0 is drawn selected until setPosition is
	 * called. A value outside 0..count-1 leaves no row highlighted.
	 */
	private int position;  //选中的行，默认第一行
	
	public AreaAdapter(Context context, List<Area> list)
	{
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.list = list;
	}
	
	public void setList(List<Area> list)
	{
		this.list = list;
		notifyDataSetChanged();
	}
	
	public void setPosition(int position)
	{
		this.position = position;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount()
	{
		// A null list yields zero rows.
		return list != null ? list.size() : 0;
	}

	@Override
	public Object getItem(int position)
	{
		return list != null ? list.get(position) : null;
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
			// Padding is applied once, when the row is inflated, and recycled rows keep it.
			holder.tv_name.setPadding(20,20,20,20);
			convertView.setTag(holder);
		}
		else
			holder = (ViewHolder)convertView.getTag();
		
		holder.tv_name.setText(list.get(position).getAreaName());
		// Both branches set the background and the text colour, because a recycled view still
		// carries the colours of the row it showed before.
		if(position == this.position)
		{
			convertView.setBackgroundColor(context.getResources().getColor(R.color.white));
			holder.tv_name.setTextColor(context.getResources().getColor(R.color.orange_area));
		}
		else
		{
			convertView.setBackgroundColor(context.getResources().getColor(R.color.gray_area));
			holder.tv_name.setTextColor(context.getResources().getColor(R.color.black_custom));
		}
		return convertView;
	}
	
	class ViewHolder
	{
		TextView tv_name;
	}
}
