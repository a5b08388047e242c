/*
 * Lists categories behind one fixed leading row. getCount adds one to the list size, row 0 takes
 * its text from Constants.CATES_MAIN[0], and row n shows list element n - 1. The public map from
 * row index to Boolean decides which rows are drawn selected. select clears the map through
 * resetMap and then marks one row. Neither select nor setList triggers a redraw, so the caller
 * must notify the adapter afterwards.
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
import com.velnemex.taste.common.Constants;
import com.velnemex.taste.entity.Cate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 分类列表适配器：第 0 行为“全部美食”，分类在 position - 1；map 记录选中的行
 */
public class CateAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private List<Cate> list;

	/**
	 * The map is public and can be changed from outside. A row with no entry reads as unselected
	 * in getView.
	 */
	public Map<Integer, Boolean> map;

	public CateAdapter(Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		map = new HashMap<Integer, Boolean>();
	}

	public void setList(List<Cate> list) {
		this.list = list;
	}

	/**
	 * Marks one row: CateListActivity passes its cateIndex, 0 (row 0, 全部美食) unless a caller gives one.
	 */
	public void select(int position) {
		resetMap();
		map.put(position, true);
	}

	/** 所有行置为未选中 */
	public void resetMap() {
		// This covers only rows 0..getCount()-1 at the time of the call. Rows added later by a
		// longer list get no entry and show as unselected.
		for (int i = 0; i < getCount(); i++) {
			map.put(i, false);
		}
	}

	@Override
	public int getCount() {
		// Example: three categories give four rows, and a null list still gives one row, the
		// leading one.
		return (list != null ? list.size() : 0) + 1;
	}

	@Override
	public Object getItem(int position) {
		// Row 0, and any row while the list is null, returns null rather than a Cate.
		return position > 0 && list != null ? list.get(position - 1) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		if (view == null) {
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.cate_item, null);
			holder.ll_item = (LinearLayout) view.findViewById(R.id.ll_cate_item);
			holder.tv_name = (TextView) view.findViewById(R.id.tv_cate_item_name);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		if (position == 0) {
			// The leading row never reads list, so it renders even while the list is null.
			holder.tv_name.setText(Constants.CATES_MAIN[0]);
		} else {
			holder.tv_name.setText(list.get(position - 1).getName());
		}

		Boolean selected = map.get(position);
		if (selected != null && selected) {
			holder.ll_item.setBackgroundColor(context.getResources().getColor(R.color.gray_custom2));
			holder.tv_name.setTextColor(context.getResources().getColor(R.color.orange));
		} else {
			holder.ll_item.setBackgroundColor(context.getResources().getColor(R.color.white));
			holder.tv_name.setTextColor(context.getResources().getColor(R.color.black_custom));
		}
		return view;
	}

	public class ViewHolder {
		LinearLayout ll_item;
		TextView tv_name;
	}
}
