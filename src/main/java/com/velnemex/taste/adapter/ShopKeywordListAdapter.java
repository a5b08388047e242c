/*
 * Binds Shop search results to shop_list_item rows. The searchType decides which location and
 * distance to show and whether to show the attached comment block with its thumbnail and user
 * image. Distances are measured from lat/lng, which validateCurrentCity may replace with the
 * stored location; it runs in the constructor and again in setList. Thumbnail and user images come
 * from an AsyncImageLoader, and each callback checks the URL stored in the view's tag so that a
 * recycled row keeps only its current image. clear empties the list, refreshes the view and asks
 * the loader to recycle its bitmaps.
 */
package com.velnemex.taste.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class ShopKeywordListAdapter extends BaseAdapter
{
	private Context context;
	private LayoutInflater inflater;
	private List<Shop> list;
	private int searchType;
	private double lat;
	private double lng;
	private int resultScope;
	private AsyncImageLoader loader;
	private Bitmap thumbBm;
	private int thumbWidth;
	private int thumbHeight;
	private Bitmap userBm;
	private int userWidth;
	private int userHeight;
	private boolean isCurrentCity;

	public ShopKeywordListAdapter(Context context,List<Shop> list,int searchType,double lat,double lng,int resultScope)
	{
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.list = list;
		this.searchType = searchType;
		this.lat = lat;
		this.lng = lng;
		this.resultScope = resultScope;
		this.loader = new AsyncImageLoader();
		// The placeholders are decoded here only to read their sizes, which size the thumbnail and
		// user image views in getView.
		this.thumbBm = BitmapFactory.decodeResource(context.getResources(), R.drawable.defaultpic);
		this.thumbWidth = this.thumbBm.getWidth();
		this.thumbHeight = this.thumbBm.getHeight();
		this.userBm = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_person);
		this.userWidth = this.userBm.getWidth();
		this.userHeight = this.userBm.getHeight();
		validateCurrentCity();
	}
	
	public void setList(List<Shop> list,int resultScope)
	{
		this.list = list;
		this.resultScope = resultScope;
		validateCurrentCity();
	}
	
	private void validateCurrentCity()
	{
		this.isCurrentCity = LocationUtil.getInstance(this.context).validateCity();
		// When LocationUtil reports the current city, every type but 4 takes its origin from the
		// stored "lat" and "lng" preferences instead of the constructor arguments; type 4 always
		// keeps the values it was given.
		if(this.isCurrentCity&&this.searchType!=4)
		{
			this.lat = Double.parseDouble(PreferencesUtil.getInstance(this.context).getPref().getString("lat", null));
			this.lng = Double.parseDouble(PreferencesUtil.getInstance(this.context).getPref().getString("lng", null));
		}
	}
	
	public void clear()
	{
		if(this.list!=null)
		{
			this.list.clear();
		}
		// Notifies right after emptying, so the list view is told the data is gone before the
		// loader's bitmaps are recycled.
		notifyDataSetChanged();
		if(this.loader!=null)
		{
			this.loader.recycleBitmap();
		}
		System.gc();
	}

	@Override
	public int getCount()
	{
		return this.list!=null?this.list.size():0;
	}

	@Override
	public Object getItem(int position)
	{
		return this.list!=null?this.list.get(position):null;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position,View convertView,ViewGroup parent)
	{
		ViewHolder holder;
		if(convertView==null)
		{
			holder = new ViewHolder();
			convertView = this.inflater.inflate(R.layout.shop_list_item, null);
			holder.tv_name = (TextView)convertView.findViewById(R.id.tv_shop_list_item_name);
			holder.ll_station = (LinearLayout)convertView.findViewById(R.id.ll_shop_list_item_station);
			holder.tv_area = (TextView)convertView.findViewById(R.id.tv_shop_list_item_area);
			holder.tv_cate = (TextView)convertView.findViewById(R.id.tv_shop_list_item_cate);
			holder.tv_cost = (TextView)convertView.findViewById(R.id.tv_shop_list_item_cost);
			holder.tv_distance = (TextView)convertView.findViewById(R.id.tv_shop_list_item_distance);
			holder.rl_recommend = (RelativeLayout)convertView.findViewById(R.id.rl_shop_list_item_recommend);
			holder.iv_thumbImg = (ImageView)convertView.findViewById(R.id.iv_shop_list_item_thumbImg);
			holder.tv_commentContent = (TextView)convertView.findViewById(R.id.tv_shop_list_item_commentContent);
			holder.iv_userImg = (RoundImageView)convertView.findViewById(R.id.iv_shop_list_item_userImg);
			holder.tv_userName = (TextView)convertView.findViewById(R.id.tv_shop_list_item_userName);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)convertView.getTag();
		}
		SystemUtil.getInstance(this.context).closeHardwareAccelerated(holder.iv_userImg);
		// Positions past the list end leave the row unchanged rather than throwing.
		if(this.list!=null&&position<this.list.size())
		{
			final Shop shop = this.list.get(position);
			holder.tv_name.setText(shop.getName()!=null?shop.getName():null);
			holder.tv_cate.setText(shop.getCate()!=null?shop.getCate():null);
			holder.tv_cost.setText(shop.getCost()>0?"人均:"+shop.getCost():null);
			if((this.searchType==2||this.searchType==6)&&shop.getStationName()!=null)
			{
				holder.ll_station.setVisibility(View.VISIBLE);
				holder.tv_area.setText(shop.getStationName());
			}
			else
			{
				// INVISIBLE rather than GONE keeps the row layout the same whether or not a
				// station shows.
				holder.ll_station.setVisibility(View.INVISIBLE);
			}
			// Types 2 and 6 show a computed distance only inside the current city, types 0 and 4
			// always do, type 1 uses the shop's own getDistSearch value and type 5 hides the
			// field.
			if((this.searchType==2||this.searchType==6)&&this.isCurrentCity)
			{
				double distance = DistanceUtil.getDistance(this.lat, this.lng, shop.getLat(), shop.getLng());
				// Rounding: 2500.0 shows as 2km (whole kilometres, truncated), 345.0 as 300m (down
				// to the hundred), 57.8 as 57m.
				if(distance>=1000)
				{
					holder.tv_distance.setText(new StringBuilder().append((int)(distance/1000)).append("km").toString());
				}
				else if(distance>=100&&distance<1000)
				{
					holder.tv_distance.setText(new StringBuilder().append(((int)(distance/100))*100).append("m").toString());
				}
				else
				{
					holder.tv_distance.setText(new StringBuilder().append((int)distance).append("m").toString());
				}
			}
			else if(this.searchType==0||this.searchType==4)
			{
				double distance = DistanceUtil.getDistance(this.lat, this.lng, shop.getLat(), shop.getLng());
				if(distance>=1000)
				{
					holder.tv_distance.setText(new StringBuilder().append((int)(distance/1000)).append("km").toString());
				}
				else if(distance>=100&&distance<1000)
				{
					holder.tv_distance.setText(new StringBuilder().append(((int)(distance/100))*100).append("m").toString());
				}
				else
				{
					holder.tv_distance.setText(new StringBuilder().append((int)distance).append("m").toString());
				}
			}
			else if(this.searchType==1)
			{
				// Same three ranges on an int: 1450 shows as 1km, 999 as 900m, 40 as 40m.
				int distance = shop.getDistSearch();
				if(distance>=1000)
				{
					holder.tv_distance.setText(new StringBuilder().append(distance/1000).append("km").toString());
				}
				else if(distance>=100&&distance<1000)
				{
					holder.tv_distance.setText(new StringBuilder().append((distance/100)*100).append("m").toString());
				}
				else
				{
					holder.tv_distance.setText(new StringBuilder().append(distance).append("m").toString());
				}
			}
			else if(this.searchType==5)
			{
				holder.tv_distance.setVisibility(View.INVISIBLE);
			}
			// The comment block needs a positive comment id and either resultScope 1 or type 2 or
			// 6; otherwise it is hidden.
			if((this.resultScope==1||this.searchType==2||this.searchType==6)&&shop.getCommentId()>0)
			{
				holder.rl_recommend.setVisibility(View.VISIBLE);
				final String thumbImgUrl = shop.getCommentCellThumbImgURL();
				holder.iv_thumbImg.setLayoutParams(LayoutUtil.getImageViewParams(holder.iv_thumbImg, this.thumbWidth, this.thumbHeight));
				// The placeholder is set before the async load so a recycled row does not keep
				// showing the previous shop's thumbnail while this one loads.
				holder.iv_thumbImg.setImageResource(R.drawable.defaultpic);
				if(thumbImgUrl!=null)
				{
					holder.iv_thumbImg.setVisibility(View.VISIBLE);
					// The tag marks which URL this view now wants; the callback below drops
					// bitmaps whose URL no longer matches, as happens when the row was rebound
					// before the load finished.
					holder.iv_thumbImg.setTag(thumbImgUrl);
					this.loader.loadBitmap(holder.iv_thumbImg, null, thumbImgUrl, "thumb/", null, 0, 0, new AsyncImageLoader.OnLoadListener(){
						public void onLoad(ImageView iv,LinearLayout ll,Bitmap bm,int width,int height)
						{
							if(thumbImgUrl.equals(iv.getTag()))
							{
								iv.setImageBitmap(bm);
							}
						}
					});
					holder.iv_thumbImg.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View v)
						{
							// Opens ImgDialog for this shop's getCommentWeiboId; shop is captured
							// per bind, so the click follows the shop last bound to the view.
							new ImgDialog(ShopKeywordListAdapter.this.context, shop.getCommentWeiboId(),null).show();
						}
					});
				}
				else
				{
					holder.iv_thumbImg.setVisibility(View.GONE);
				}
				// Comment text gets smiley spans added by SmileyParser; null content clears the
				// text.
				holder.tv_commentContent.setText((shop.getCommentContent()!=null?SmileyParser.getInstance(this.context).addSmileySpans(shop.getCommentContent()):null));
				final String userImgUrl = shop.getCommentUserImgURL();
				holder.iv_userImg.setLayoutParams(LayoutUtil.getImageViewParams(holder.iv_userImg, this.userWidth, this.userHeight));
				holder.iv_userImg.setImageResource(R.drawable.icon_person);
				// The tag is set even when the URL is null, so a load still running for an earlier
				// shop's user image fails the equals check and is dropped.
				holder.iv_userImg.setTag(userImgUrl);
				if(userImgUrl!=null)
				{
					// The user image is loaded with the "head/" argument and a name from
					// UserImgUtil.getImgName, whereas the thumbnail passes null for the name.
					String userImgName = UserImgUtil.getImgName(userImgUrl);
					this.loader.loadBitmap(holder.iv_userImg, null, userImgUrl, "head/", userImgName, 0, 0, new AsyncImageLoader.OnLoadListener(){
						public void onLoad(ImageView iv,LinearLayout ll,Bitmap bm,int width,int height)
						{
							if(userImgUrl.equals(iv.getTag()))
							{
								iv.setImageBitmap(bm);
							}
						}
					});
				}
				holder.tv_userName.setText(shop.getCommentUserName());
			}
			else
			{
				// GONE collapses the whole block, so rows without a comment take less height.
				holder.rl_recommend.setVisibility(View.GONE);
			}
		}
		return convertView;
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
}
