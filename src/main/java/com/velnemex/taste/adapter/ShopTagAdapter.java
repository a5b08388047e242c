/*
 * Shows a list of Tag objects as rows with a name, a background color taken from the tag and a
 * CheckBox that ignores taps. Tapping a row sends Handler message 86 with the row position.
 * setList only swaps the reference, so the list view picks up the change on the next
 * notifyDataSetChanged or rebind.
 */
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

import java.util.List;

public class ShopTagAdapter extends BaseAdapter
{	
	private LayoutInflater inflater;	
	
	private List<Tag> list;
	private Handler handler;

	public ShopTagAdapter(Context context, List<Tag> list, Handler handler)
	{
		this.inflater = LayoutInflater.from(context);
		this.list = list;
		this.handler = handler;
	}
	
	public void setList(List<Tag> list)
	{
		this.list = list;
	}

	public int getCount()
	{
		if (list != null)
		{
			return list.size();
		}
		else
		{
			return 0;
		}
	}

	public Object getItem(int position)
	{
		if (list != null)
		{
			return list.get(position);
		}
		else
		{
			return null;
		}
	}

	public long getItemId(int position)
	{
		return position;
	}

	public class ViewHolder
	{
		LinearLayout ll_item;
		TextView tv_name;
		CheckBox chk_item;
	}

	public View getView(final int position, View view, ViewGroup parent)
	{
		ViewHolder holder = null;
		if (view == null)
		{
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.tag_item, null);
			holder.ll_item = (LinearLayout) view.findViewById(R.id.ll_tag_item);
			holder.tv_name = (TextView) view.findViewById(R.id.tv_tag_item);
			holder.chk_item = (CheckBox) view.findViewById(R.id.chk_tag_item);
			view.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) view.getTag();
		}

		// A position beyond the list leaves the view as it was inflated or recycled.
		if (list != null && position < list.size())
		{
			Tag t = list.get(position);
			
			String color = t.getColor();
			// Only the first seven characters, such as "#RRGGBB", are used, so any trailing alpha
			// or extra text is ignored; shorter strings get the layout's own background.
			if (color != null && color.length() >= 7)
			{
				color = color.substring(0, 7);
				if (color != null)
				{
					// parseColor throws IllegalArgumentException for text that is not a color,
					// such as "#12ZZ45".
					holder.ll_item.setBackgroundColor(Color.parseColor(color));
				}
			}
			else
			{
				// A null color or one shorter than seven characters falls back to the orange_area
				// color resource.
				holder.ll_item.setBackgroundResource(R.color.orange_area);
			}
			
			holder.tv_name.setText(t.getTagName());
			// The CheckBox does not handle taps itself, so a selection reaches the handler only
			// through the row listener below.
			holder.chk_item.setClickable(false);
			
			holder.ll_item.setOnClickListener(new View.OnClickListener() 
			{				
				public void onClick(View v)
				{					
					if (handler != null)
					{
						// Sends what = 86 with the captured position boxed as the message object.
						handler.obtainMessage(86, position).sendToTarget();
					}					
				}
				
			});
		}		

		return view;
	}
}
