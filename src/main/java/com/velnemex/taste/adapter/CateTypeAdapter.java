/*
 * Lists Cate entries as rows, each with a name and a display-only checkbox whose state comes from
 * the public map. A tap on a row posts message 79 with the row position to the handler. setChecked
 * fills the map for the current list and marks one index. After setList, setChecked has to be
 * called again to cover new indexes.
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
import com.velnemex.taste.entity.Cate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 分类标签子类别适配器
 * 
 */
public class CateTypeAdapter extends BaseAdapter{
	private LayoutInflater inflater;
	private List<Cate> list;
	private Handler handler;
	
	/**
	 * Row index to checked flag; it is filled only by setChecked.
	 */
	public Map<Integer, Boolean> map;
	
	public CateTypeAdapter(Context context, List<Cate> list, Handler handler, int cateIndex){
		this.inflater = LayoutInflater.from(context);
		this.list = list;
		this.handler = handler;
		
		map = new HashMap<Integer, Boolean>();		
		init(cateIndex);
	}
	
	/**
	 * The map is not resized here. Call setChecked afterwards so every new index has an entry; a
	 * row without one is shown unchecked.
	 */
	public void setList(List<Cate> list) {
		this.list = list;
	}
	
	private void init(int cateIndex) {
		setChecked(cateIndex);
	}
	
	public void setChecked(int position) {
		// With a null or empty list the map is left untouched, so any earlier entries stay.
		if(list == null || list.size() == 0) {
			return;
		}
		
		// Keys at or beyond the current size are not removed, so a shorter new list keeps stale
		// entries for indexes past its end.
		for(int i = 0; i < list.size(); i ++) {
			map.put(i, false);
		}
		
		if(position >= 0) {
			map.put(position, true);
		}
	}

	@Override
	public int getCount() {
		return list != null? list.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return list != null? list.get(position) : null;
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
			view = inflater.inflate(R.layout.cate_type_item, null);
			holder.ll_item = (LinearLayout) view.findViewById(R.id.ll_cate_type_item);
			holder.tv_name = (TextView) view.findViewById(R.id.tv_cate_type_item_name);
			holder.chk_item = (CheckBox) view.findViewById(R.id.chk_cate_type_item);
			
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		
		if(list == null || position >= list.size()) {
			return view;
		}

		Cate c = list.get(position);
		holder.tv_name.setText(c.getName());
		holder.chk_item.setClickable(false);
		// When the map is empty the checkbox is not set at all, so a recycled row keeps its
		// previous checked state. A missing key counts as unchecked.
		if(map != null && map.size() != 0) {
			holder.chk_item.setChecked(Boolean.TRUE.equals(map.get(position)));
		}
		
		holder.ll_item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(handler != null) {
					// Sends what = 79 with the boxed position as obj.
					handler.obtainMessage(79, position).sendToTarget();
				}
			}
		});

		return view;		
	}
	
	public class ViewHolder {
		LinearLayout ll_item;
		TextView tv_name;
		CheckBox chk_item;
	}
}
