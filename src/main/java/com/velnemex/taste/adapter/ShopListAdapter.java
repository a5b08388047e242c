/*
 * Binds a list of Shop objects to list rows, with an extra header row at position 0 that holds a
 * two-option RadioGroup; the header's choice is kept in currentcheckedId and reported to the
 * Handler as message 91. Every position p above 0 shows list item p-1 in a reusable shop row. That
 * row is filled with name, category, cost and station, a distance whose source depends on
 * searchType, and an optional comment block whose thumbnail and user image come through one shared
 * AsyncImageLoader. The constructor and setList both run validateCurrentCity, which may replace
 * lat/lng with stored preferences. clear empties the list, refreshes the view and recycles the
 * loader's bitmaps.
 */
package com.velnemex.taste.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnemex.taste.R;
import com.velnemex.taste.entity.Shop;
import com.velnemex.taste.util.AsyncImageLoader;
import com.velnemex.taste.util.DistanceUtil;
import com.velnemex.taste.util.LayoutUtil;
import com.velnemex.taste.util.LocationUtil;
import com.velnemex.taste.util.PreferencesUtil;
import com.velnemex.taste.util.SmileyParser;
import com.velnemex.taste.util.SystemUtil;
import com.velnemex.taste.util.UserImgUtil;
import com.velnemex.taste.widget.ImgDialog;
import com.velnemex.taste.widget.RoundImageView;

import java.util.List;

public class ShopListAdapter extends BaseAdapter
{
	private Context context;
	private Resources res;
	private LayoutInflater inflater;

	private List<Shop> list;

	private int searchType;
	private double lat;
	private double lng;
	/**
	 * A value of 1 turns on the comment block for any shop with a comment, whatever the
	 * searchType.
	 */
	private int resultScope; // 1精选
	
	private Handler handler;	
	/**
	 * Holds the header view most recently inflated; getView compares recycled views against it so
	 * the header is never rebound as a shop row.
	 */
	private View topView;
	/**
	 * Stays 0 until the header listener fires, and getView treats 0 the same as the jx button.
	 */
	private int currentcheckedId; // 当前上层RadioGroup控件所选取的项的标识
	
	private AsyncImageLoader loader;

	/**
	 * Decoded only for its size, which sets the thumbnail ImageView layout before the remote image
	 * arrives.
	 */
	private Bitmap thumbBm;
	private int thumbWidth;
	private int thumbHeight;

	/**
	 * Decoded only for its size, which sets the user image layout before the remote image arrives.
	 */
	private Bitmap userBm;
	private int userWidth;
	private int userHeight;

	/**
	 * For searchType 2 or 6, getView writes a distance only while this is true.
	 */
	private boolean isCurrentCity;

	public ShopListAdapter(Context context, List<Shop> list, int searchType, double lat, double lng, int resultScope, Handler handler)
	{
		this.context = context;
		this.res = context.getResources();
		this.inflater = LayoutInflater.from(context);		
		this.list = list;
		this.searchType = searchType;
		this.lat = lat;
		this.lng = lng;
		this.resultScope = resultScope;
		this.handler = handler;

		loader = new AsyncImageLoader();

		thumbBm = BitmapFactory.decodeResource(context.getResources(), R.drawable.defaultpic);
		thumbWidth = thumbBm.getWidth();
		thumbHeight = thumbBm.getHeight();

		userBm = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_person);
		userWidth = userBm.getWidth();
		userHeight = userBm.getHeight();

		validateCurrentCity();
	}

	public void setList(List<Shop> list, int resultScope)
	{
		this.list = list;
		this.resultScope = resultScope;

		validateCurrentCity();
	}

	/**
	 * When LocationUtil reports the current city and searchType is not 4, the given lat/lng are
	 * replaced by the "lat" and "lng" preferences. Both must then be stored as numeric strings,
	 * because a null or non-numeric value makes parseDouble throw.
	 */
	private void validateCurrentCity()
	{
		isCurrentCity = LocationUtil.getInstance(context).validateCity();
		if (isCurrentCity && searchType != 4) 
		{
			lat = Double.parseDouble(PreferencesUtil.getInstance(context).getPref().getString("lat", null));
			lng = Double.parseDouble(PreferencesUtil.getInstance(context).getPref().getString("lng", null));			
		}
	}

	/**
	 * Empties the caller's list object in place, since the field holds the same reference. Only
	 * the header row remains afterwards, because getCount still adds one; the view refresh runs
	 * before the loader's bitmaps are recycled.
	 */
	public void clear()
	{
		if (list != null) 
		{
			list.clear();
		}		
		
		notifyDataSetChanged();
		
		if (loader != null)
		{
			loader.recycleBitmap();
		}
		
		System.gc();
	}

	/**
	 * Returns the list size plus one for the header, so 5 shops give 6 rows and a null or empty
	 * list gives 1.
	 */
	public int getCount()
	{
		int count = 0;
		if (list != null)
		{
			count = list.size();
		}
		
		count++;
		return count;
	}

	/**
	 * Always null, so code that needs a Shop reads the list at position minus one.
	 */
	public Object getItem(int position)
	{
		return null;
	}

	public long getItemId(int position)
	{
		return position;
	}
	
	class TopViewHolder
	{
		RadioGroup rg_main;
		RadioButton rbtn_jx;
		RadioButton rbtn_all;
	}

	class ViewHolder
	{
		TextView tv_name;
		LinearLayout ll_station;
		TextView tv_area;
		TextView tv_cate;
		TextView tv_cost;
		TextView tv_distance;
		RelativeLayout rl_recommend;
		ImageView iv_thumbImg;
		TextView tv_commentContent; 
		RoundImageView iv_userImg;
		TextView tv_userName;  
	}
	
	/**
	 * Looks up the header's views and fills the given holder with them, returning the same holder.
	 */
	private TopViewHolder getTopViewHolder(TopViewHolder holder, View topView)
	{
		holder.rg_main = (RadioGroup)topView.findViewById(R.id.rg_shop_list_item_top);
		holder.rbtn_jx = (RadioButton)topView.findViewById(R.id.rbtn_shop_list_item_top_jx);
		holder.rbtn_all = (RadioButton)topView.findViewById(R.id.rbtn_shop_list_item_top_all);
		return holder;
	}
	
	/**
	 * Looks up the shop row's views and fills the given holder with them, returning the same
	 * holder.
	 */
	private ViewHolder getViewHolder(ViewHolder holder, View view)
	{
		holder.tv_name = (TextView) view.findViewById(R.id.tv_shop_list_item_name);				
		holder.ll_station = (LinearLayout) view.findViewById(R.id.ll_shop_list_item_station);
		holder.tv_area = (TextView) view.findViewById(R.id.tv_shop_list_item_area);
		holder.tv_cate = (TextView) view.findViewById(R.id.tv_shop_list_item_cate);
		holder.tv_cost = (TextView) view.findViewById(R.id.tv_shop_list_item_cost);
		holder.tv_distance = (TextView) view.findViewById(R.id.tv_shop_list_item_distance);
		
		holder.rl_recommend = (RelativeLayout) view.findViewById(R.id.rl_shop_list_item_recommend);
		holder.iv_thumbImg = (ImageView) view.findViewById(R.id.iv_shop_list_item_thumbImg);
		holder.tv_commentContent = (TextView) view.findViewById(R.id.tv_shop_list_item_commentContent);
		holder.iv_userImg = (RoundImageView)view.findViewById(R.id.iv_shop_list_item_userImg);
		holder.tv_userName = (TextView) view.findViewById(R.id.tv_shop_list_item_userName);
		return holder;
	}	
	
	public View getView(int position, View view, ViewGroup parent)
	{
		View inView = null;
		
		if(position == 0) // 列表首项采用头视图
		{	
			// 每次绑定都重新创建头视图
			TopViewHolder holder = new TopViewHolder();
			topView = inflater.inflate(R.layout.shop_list_item_top, null);
			holder = getTopViewHolder(holder, topView);
			
			// The stored ID is restored on each rebuild so the user's choice survives; 0 means
			// nothing has been picked yet.
			if(currentcheckedId == 0)
			{
				holder.rg_main.check(R.id.rbtn_shop_list_item_top_jx);
			}
			else 
			{
				holder.rg_main.check(currentcheckedId);
			}
			
			// 根据所选项设置颜色
			switch (currentcheckedId)
			{
			// Case 0 shares the jx colors to match the default check above; the selected option's
			// text is white and the other's black_custom3.
			case R.id.rbtn_shop_list_item_top_jx:
			case 0:
				holder.rbtn_jx.setTextColor(res.getColor(R.color.white));
				holder.rbtn_all.setTextColor(res.getColor(R.color.black_custom3));
				break;
			case R.id.rbtn_shop_list_item_top_all:
				holder.rbtn_jx.setTextColor(res.getColor(R.color.black_custom3));
				holder.rbtn_all.setTextColor(res.getColor(R.color.white));
				break;
			}
			
			// The listener is attached only after check() has run, so restoring the saved choice
			// does not send message 91 again.
			holder.rg_main.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
			{				
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId)
				{
					// 保存上层RadioGroup控件当前所选取的项的标识
					currentcheckedId = checkedId;
					
					if(handler != null)
					{
						// The checked ID is boxed as the message object under what = 91.
						handler.obtainMessage(91, checkedId).sendToTarget();
					}
				}
			});
			inView = topView;
		}
		else
		{
			ViewHolder holder = null;
			// The header carries no ViewHolder tag, so it gets a fresh row here; the null-tag
			// branch below covers other untagged recycled views.
			if (view == null || view == topView) // 头视图不作为普通项复用
			{
				holder = new ViewHolder();
				view = inflater.inflate(R.layout.shop_list_item, null);
				holder = getViewHolder(holder, view);
				view.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) view.getTag();
				if (holder == null)
				{
					holder = new ViewHolder();
					view = inflater.inflate(R.layout.shop_list_item, null);
					holder = getViewHolder(holder, view);
					view.setTag(holder);
				}
			}
			
			SystemUtil.getInstance(context).closeHardwareAccelerated(holder.iv_userImg); // 关闭头像控件的硬件加速
			
			// Position 0 is the header, so position 3 reads list index 2; with a null or empty
			// list s is null and the method returns null for this row.
			final Shop s = (list != null && list.size() != 0) ? list.get(position - 1) : null;
			
			if (s == null)
			{
				inView = null;
			}
			else
			{
				holder.tv_name.setText(s.getName() != null ? s.getName() : null);
				holder.tv_cate.setText(s.getCate() != null ? s.getCate() : null);
				// Text shows only for a positive cost, for example "人均:" plus 80; zero or below
				// clears it.
				holder.tv_cost.setText(s.getCost() > 0 ? "人均:" + s.getCost() : null);												
				
				// INVISIBLE rather than GONE, so the station area keeps its space in the row
				// layout.
				if ((searchType == 2 || searchType == 6) && s.getStationName() != null)
				{
					holder.ll_station.setVisibility(View.VISIBLE);
					holder.tv_area.setText(s.getStationName());
				}
				else
				{
					holder.ll_station.setVisibility(View.INVISIBLE);
				}
				
				// The distance is in meters and is truncated, not rounded: 2750 shows "2km", 347
				// shows "300m" and 85.6 shows "85m".
				if (searchType == 2 || searchType == 6)
				{
					if (isCurrentCity)
					{
						double distance = DistanceUtil.getDistance(lat, lng, s.getLat(), s.getLng());
						if (distance >= 1000)
						{
							holder.tv_distance.setText((int) (distance / 1000) + "km");
						}
						else if (distance >= 100 && distance < 1000)
						{
							holder.tv_distance.setText((int) (distance / 100) * 100 + "m");
						}
						else
						{
							holder.tv_distance.setText((int) distance + "m");
						}
					}
				}
				else if (searchType == 0 || searchType == 4)
				{
					// For searchType 4 this uses the constructor's lat/lng, because
					// validateCurrentCity never overrides them in that case.
					double distance = DistanceUtil.getDistance(lat, lng, s.getLat(), s.getLng());
					if (distance >= 1000)
					{
						holder.tv_distance.setText((int) (distance / 1000) + "km");
					}
					else if (distance >= 100 && distance < 1000)
					{
						holder.tv_distance.setText((int) (distance / 100) * 100 + "m");
					}
					else
					{
						holder.tv_distance.setText((int) distance + "m");
					}
				}
				else if (searchType == 1)
				{
					// Uses the integer distance carried on the Shop instead of computing one; the
					// buckets are the same, so 1999 shows "1km".
					int distance = s.getDistSearch();
					if (distance >= 1000)
					{
						holder.tv_distance.setText(distance / 1000 + "km");
					}
					else if (distance >= 100 && distance < 1000)
					{
						holder.tv_distance.setText(distance / 100 * 100 + "m");
					}
					else
					{
						holder.tv_distance.setText(distance + "m");
					}
				}
				else if (searchType == 5)
				{
					holder.tv_distance.setVisibility(View.INVISIBLE);
				}

				// The comment block appears only when the shop has a positive commentId and either
				// resultScope is 1 or searchType is 2 or 6.
				if (s.getCommentId() > 0 && (resultScope == 1 || searchType == 2 || searchType == 6))
				{
					holder.rl_recommend.setVisibility(View.VISIBLE);
					
					final String thumbImgUrl = s.getCommentCellThumbImgURL();
					holder.iv_thumbImg.setLayoutParams(LayoutUtil.getImageViewParams(holder.iv_thumbImg, thumbWidth, thumbHeight)); // 按默认图尺寸设置布局参数
					// Resetting to the placeholder first keeps a recycled row from showing the
					// previous shop's image while the load runs.
					holder.iv_thumbImg.setImageResource(R.drawable.defaultpic);
					
					if (thumbImgUrl != null)
					{
						holder.iv_thumbImg.setVisibility(View.VISIBLE);
						// The URL tag lets onLoad drop a late bitmap if this ImageView has since
						// been bound to another URL.
						holder.iv_thumbImg.setTag(thumbImgUrl);
						loader.loadBitmap(holder.iv_thumbImg, null, thumbImgUrl, "thumb/", null, 0, 0, new AsyncImageLoader.OnLoadListener() 
						{

							@Override
							public void onLoad(ImageView iv, LinearLayout ll, Bitmap bm, int width, int height) 
							{
								if (thumbImgUrl.equals(iv.getTag()))
								{
									iv.setImageBitmap(bm);
								}								
							}
							
						});
						
						holder.iv_thumbImg.setOnClickListener(new View.OnClickListener() 
						{							
							public void onClick(View v)
							{
								// Tapping the thumbnail opens ImgDialog with the shop's
								// commentWeiboId and no URL.
								new ImgDialog(context, s.getCommentWeiboId(), null).show();
							}
						});
					}
					else
					{
						// 消除重用图片项
						holder.iv_thumbImg.setVisibility(View.GONE);
					}

					holder.tv_commentContent.setText(s.getCommentContent() != null ? SmileyParser.getInstance(context).addSmileySpans(s.getCommentContent()) : null);

					final String userImgUrl = s.getCommentUserImgURL();
					holder.iv_userImg.setLayoutParams(LayoutUtil.getImageViewParams(holder.iv_userImg, userWidth, userHeight));
					holder.iv_userImg.setImageResource(R.drawable.icon_person);
					// The tag is set even when the URL is null, so a pending load for an older URL
					// fails the equals check in onLoad.
					holder.iv_userImg.setTag(userImgUrl);
					
					if (userImgUrl != null)
					{
						// This load passes a file name derived by UserImgUtil.getImgName under
						// "head/", while the thumbnail load passes null under "thumb/".
						String userImgName = UserImgUtil.getImgName(userImgUrl);
						loader.loadBitmap(holder.iv_userImg, null, userImgUrl, "head/", userImgName, 0, 0, new AsyncImageLoader.OnLoadListener() 
						{
							
							@Override
							public void onLoad(ImageView iv, LinearLayout ll, Bitmap bm, int width, int height) 
							{
								if (userImgUrl.equals(iv.getTag()))
								{
									iv.setImageBitmap(bm);
								}								
							}
							
						});
					}
					
					holder.tv_userName.setText(s.getCommentUserName());				
				}
				else 
				{
					// Hides the whole comment block, including images left over from a reused row.
					holder.rl_recommend.setVisibility(View.GONE);
				}
				
				inView =  view;
			}
		}

		return inView;
	}
}
