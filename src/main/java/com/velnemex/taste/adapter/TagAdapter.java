package com.velnemex.taste.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnemex.taste.R;
import com.velnemex.taste.entity.Tag;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TagAdapter extends BaseAdapter
{
	//消息处理控制器
    private Handler handler; 
	private LayoutInflater inflater;
	private List<Tag> list;  //标记列表

	/**
	 * Checked state by row index; a row without an entry is shown unchecked.
	 */
	public Map<Integer, Boolean> map;
	
	public TagAdapter(Context context, List<Tag> list, Handler handler)
	{
		inflater = LayoutInflater.from(context);
		this.list = list;
		this.handler = handler;
		
		map = new HashMap<Integer, Boolean>();
		init();
	}



	private void init()
	{
		// -1 sets every row to false and checks none.
		setChecked(-1);
	}
	
	//设置勾选项,参数：要勾选项的位置索引
	public void setChecked(int position)
	{
		// Resets all rows to false and then checks at most one. With an empty or null list nothing
		// is written, including the requested position.
		if (list !=null && list.size() != 0)
		{
			//遍历集合里的每一项
			for (int i = 0; i<list.size(); i++)
			{
				map.put(i, false);  //初始化map集合默认为false
			}
			//勾选开关
			if(position >= 0)
			    map.put(position, true);  //将状态集合中的该项置为TRUE，那么它将显示被选中状态
		}
	}
	
	/**
	 * Does not rebuild the map, so a longer list leaves rows without entries (shown unchecked)
	 * until setChecked is called again.
	 */
	public void setList(List<Tag> list)
	{
		this.list = list;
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
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		if(convertView == null)
		{
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.tag_item, null);
			holder.ll_item = (LinearLayout)convertView.findViewById(R.id.ll_tag_item);
			holder.tv_name = (TextView)convertView.findViewById(R.id.tv_tag_item);
			holder.chk_item = (CheckBox)convertView.findViewById(R.id.chk_tag_item);
			convertView.setTag(holder);
		}
		else
			holder = (ViewHolder)convertView.getTag();
		
		
		if(list != null && position < list.size())
		{
			Tag tag = list.get(position);
			//设置颜色
			String colorStr = tag.getColor();
			// Only the first seven characters are used, for example "#RRGGBBxx" becomes "#RRGGBB".
			// Shorter strings get the layout's own background.
			if(colorStr != null && colorStr.length() >= 7)
			{
				colorStr = colorStr.substring(0, 7);  //参数0包含，参数7不包含
				if(colorStr != null)
					holder.ll_item.setBackgroundColor(Color.parseColor(colorStr));
			}
			else
				holder.ll_item.setBackgroundResource(R.color.orange_area);
			
			holder.tv_name.setText(tag.getTagName());  //标记名
			// The checkbox only shows state; clicks go to the whole row so that the map stays the
			// single source of truth.
			holder.chk_item.setClickable(false);   //复选框

			if(map != null)   //设置选中状态
			    holder.chk_item.setChecked(Boolean.TRUE.equals(map.get(position)));  //根据position的值，对照map集合，找出对应的item，然后显示它的选中状态
			
			//设置按钮选中和监听
			holder.ll_item.setOnClickListener(new View.OnClickListener()  //监听对象：tag item标记布局
			{
				//tag标记gridview点击后，将响应点击标记位置，显示选中状态
				@Override
				public void onClick(View v)  //点击事件处理程序
				{
			        // Update the map first, then redraw, then notify the handler, so the handler
			        // sees the new selection already applied.
			        setChecked(position);     //改变选中状态 
			        notifyDataSetChanged();   //更新到界面layout上	     
			        //向处理器发送标记按钮被点击信号
			        if(handler != null)
			        	handler.obtainMessage(74, position).sendToTarget();  
				}
			});
			
		}
		return convertView;
	}
	
	public class ViewHolder
	{
		LinearLayout ll_item;
		TextView tv_name;
		CheckBox chk_item;
	}
	
}
