/*
 * Lists the main category names from Constants.CATES_MAIN as rows, each with a label and a
 * checkbox that only displays its state. Per-row checked flags live in the public map, which
 * setChecked rebuilds so that exactly one in-range index, or none, is true. A tap on a row posts
 * message 78 with the row position to the handler. Changing the map does not redraw anything until
 * the caller notifies the adapter.
 */
package com.velnemex.taste.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnemex.taste.R;
import com.velnemex.taste.common.Constants;

import java.util.HashMap;
import java.util.Map;

/**
 * 分类标签适配器
 *
 */
public class CateTagAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private Handler handler;
	
	/**
	 * Keys run from 0 to CATES_MAIN.length - 1 once setChecked has run, so getView can unbox every
	 * lookup.
	 */
	public Map<Integer, Boolean> map;//标签选中状态
	
	public CateTagAdapter(Context context, Handler handler, int cateIndex) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.handler = handler;
		
		map = new HashMap<Integer, Boolean>();
		init(cateIndex);
	}
	
	private void init(int cateIndex) {
		setChecked(cateIndex);
	}
	
	/**
	 * Every index is reset to false before one is marked. A negative position leaves none checked,
	 * and a position at or beyond the length only adds a key that no row shows.
	 */
	public void setChecked(int position) {
		for(int i = 0; i < Constants.CATES_MAIN.length; i++) {
			map.put(i, false);
		}
		
		if(position >= 0) {
			map.put(position, true);
		}
	}

	@Override
	public int getCount() {
		return Constants.CATES_MAIN.length;
	}

	@Override
	public Object getItem(int position) {
		return Constants.CATES_MAIN[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		ViewHolder holder;
		if(view == null) {
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.tag_item, null);
			holder.ll_item = (LinearLayout) view.findViewById(R.id.ll_tag_item);
			holder.tv_name = (TextView) view.findViewById(R.id.tv_tag_item);
			holder.chk_item = (CheckBox) view.findViewById(R.id.chk_tag_item);
			
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		
		if(Constants.CATES_MAIN != null && position < Constants.CATES_MAIN.length) {
			// Only positions 0 to 3 get a color. Any later row keeps whatever background its
			// recycled view already had.
			switch(position) {// 根据类别设置不同颜色
			case 0:
				holder.tv_name.setBackgroundColor(context.getResources().getColor(R.color.orange_cate_main_type));
				break;
			case 1:
				holder.tv_name.setBackgroundColor(context.getResources().getColor(R.color.green_cate_main_type));
				break;
			case 2:
				holder.tv_name.setBackgroundColor(context.getResources().getColor(R.color.red_cate_main_type));
				break;
			case 3:
				holder.tv_name.setBackgroundColor(context.getResources().getColor(R.color.blue_cate_main_type));
				break;
			default:
				break;
			}
			
			holder.tv_name.setText(Constants.CATES_MAIN[position]);
			// The checkbox does not take taps, so touches reach the row listener and its state
			// changes only through the map.
			holder.chk_item.setClickable(false);

			if (map != null) {
				holder.chk_item.setChecked(map.get(position));
			}

			holder.ll_item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (handler != null) {
						// Sends what = 78 with the boxed position as obj.
						handler.obtainMessage(78, position).sendToTarget();
					}
				}
			});
		}

		return view;
	}
	
	public class ViewHolder {
		LinearLayout ll_item;
		TextView tv_name;
		CheckBox chk_item;
	}
}
