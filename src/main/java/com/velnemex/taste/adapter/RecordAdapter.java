/*
 * Shows search records in rows and colours each occurrence of the current keyword. setList swaps
 * the records and the keyword without a redraw. clear empties the list and redraws.
 */
package com.velnemex.taste.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velnemex.taste.R;

import java.util.List;

/**
 * 搜索记录适配器，记录中与输入关键字相同的部分高亮显示
 */
public class RecordAdapter extends BaseAdapter
{
	private Context context;
	private LayoutInflater inflater;
	private List<String> list;
	private String keyword;
	
	public RecordAdapter(Context context, List<String> list)
	{
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.list = list;
	}
	
	public void setList(List<String> list, String keyword)
	{
		this.list = list;
		this.keyword = keyword;
	}
	
	public void clear()
	{
		if(this.list != null)
		{
			// The list object is cleared in place, so a list the caller still holds is emptied as
			// well.
			this.list.clear();
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return this.list != null ? this.list.size() : 0;
	}

	@Override
	public Object getItem(int position)
	{
		return this.list != null ? this.list.get(position) : null;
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
			convertView = this.inflater.inflate(R.layout.cate_item, null);
			holder.tv_name = (TextView)convertView.findViewById(R.id.tv_cate_item_name);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)convertView.getTag();
		}
		// For an index past the end of the list, the recycled view keeps its earlier text.
		if(this.list != null && position < this.list.size())
		{
			String record = this.list.get(position);
			SpannableString ss = new SpannableString(record);
			// Every occurrence of the keyword is coloured; a blank keyword colours nothing.
			if(keyword != null && !keyword.trim().equals(""))
			{
				// The keyword is trimmed only for the blank test. The search uses it as given, so
				// any surrounding spaces must match too.
				int start = record.indexOf(keyword);
				while(start >= 0)
				{
					ss.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.orange)), start, start + keyword.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					// The search resumes after each match, so matches never overlap. For example,
					// record "aaa" with keyword "aa" colours only 0..2, and "hotpot hot" with
					// "hot" colours 0..3 and 7..10.
					start = record.indexOf(keyword, start + keyword.length());
				}
			}
			holder.tv_name.setText(ss);
		}
		return convertView;
	}

	class ViewHolder
	{
		TextView tv_name;
	}
}
