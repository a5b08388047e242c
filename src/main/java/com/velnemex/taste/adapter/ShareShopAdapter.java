/*
 * Lists shops by name for sharing. When the hosting list has no item click listener, getView gives
 * each row its own click handler, which opens ShareActivity for that row's shop. Otherwise the
 * rows are left to the list's own listener.
 */
package com.velnemex.taste.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnemex.taste.R;
import com.velnemex.taste.ShareActivity;
import com.velnemex.taste.SuperActivity;
import com.velnemex.taste.entity.Shop;

import java.util.List;

/**
 * 选择分享商户的列表适配器
 */
public class ShareShopAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private List<Shop> list;

	public ShareShopAdapter(Context context, List<Shop> list) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.list = list;
	}

	public void setList(List<Shop> list) {
		this.list = list;
	}

	@Override
	public int getCount() {
		return list != null ? list.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return list != null ? list.get(position) : null;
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
			view = inflater.inflate(R.layout.share_shop_item, null);
			holder.rl_item = (RelativeLayout) view.findViewById(R.id.rl_share_shop_item);
			holder.tv_name = (TextView) view.findViewById(R.id.iv_share_shop_item_name);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// The shop is declared final so the click handler captures this row's shop. The handler is
		// replaced on every bind, so a recycled row opens the shop it now shows.
		final Shop shop = list.get(position);
		holder.tv_name.setText(shop.getName());
		// 列表自己没有点击监听时（选择商户页），点击一行打开该商户的分享页
		if (((AdapterView<?>) parent).getOnItemClickListener() == null) {
			holder.rl_item.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The shop id and name are passed as the extras "shopId" and "shopName".
					// context must be a SuperActivity for the goToRight cast that follows.
					context.startActivity(new Intent(context, ShareActivity.class)
							.putExtra("shopId", shop.getShopId())
							.putExtra("shopName", shop.getName()));
					((SuperActivity) context).goToRight();
				}
			});
		}
		return view;
	}

	public class ViewHolder {
		RelativeLayout rl_item;
		TextView tv_name;
	}
}
