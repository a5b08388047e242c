/*
 * Adapts a list of Weibo posts to reusable list rows that show a date header, shop name, distance
 * or area, title, a collapsible post body with an attached image, and one thumbnail or a thumbnail
 * grid. The constructor and setList read the saved location once, and getView uses it to work out
 * each row's distance. The expanded state of each row lives in a map keyed by position; setMap
 * must fill it before rows use it. Share buttons call share, which either starts a repost through
 * WeiboUtil with a per-row Handler or hands off to weixinShare.
 */
package com.velnemex.taste.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnemex.taste.R;
import com.velnemex.taste.common.ShareAction;
import com.velnemex.taste.common.UIHelper;
import com.velnemex.taste.entity.Weibo;
import com.velnemex.taste.listener.IWXAPIEventUtil;
import com.velnemex.taste.ui.ToastUtil;
import com.velnemex.taste.util.AsyncImageLoader;
import com.velnemex.taste.util.DateUtil;
import com.velnemex.taste.util.DistanceUtil;
import com.velnemex.taste.util.FileUtil;
import com.velnemex.taste.util.LayoutUtil;
import com.velnemex.taste.util.LocationUtil;
import com.velnemex.taste.util.PreferencesUtil;
import com.velnemex.taste.util.SystemUtil;
import com.velnemex.taste.util.WeiboUtil;
import com.velnemex.taste.widget.ImgDialog;
import com.velnemex.taste.widget.MyGridView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WeiboKeywordListAdapter extends BaseAdapter{
	private Context context;
	private LayoutInflater inflater;
	private List<Weibo> list;
	/**
	 * Expanded state of each row's detail section, keyed by list position; true shows the body and
	 * the up arrow.
	 */
	private Map<Integer,Boolean> map;
	private AsyncImageLoader loader;
	/**
	 * The default bitmaps are kept only for their pixel sizes, which getViewHolder passes to
	 * LayoutUtil to size the image views.
	 */
	private Bitmap extraBm;
	private int extraWidth;
	private int extraHeight;
	private Bitmap thumbBm;
	private int thumbWidth;
	private int thumbHeight;
	/**
	 * Set by validateCurrentCity; when true, lat and lng hold the saved position used for
	 * distances.
	 */
	private boolean isCurrentCity;
	private double lat;
	private double lng;
	
	public WeiboKeywordListAdapter(Context context, List<Weibo> list){
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.list = list;
		validateCurrentCity();
		loader = new AsyncImageLoader();
		extraBm = BitmapFactory.decodeResource(context.getResources(), R.drawable.weibo_defaultpic);
		extraWidth = extraBm.getWidth();
		extraHeight = extraBm.getHeight();
		thumbBm = BitmapFactory.decodeResource(context.getResources(), R.drawable.defaultpic);
        thumbWidth = thumbBm.getWidth();
        thumbHeight = thumbBm.getHeight();
	}
	
	/**
	 * Swapping the list also rechecks the city, so distances follow the current saved location;
	 * callers still call setMap and notifyDataSetChanged themselves.
	 */
	public void setList(List<Weibo> list){
		this.list = list;
		validateCurrentCity();
	}
	
	private void validateCurrentCity(){
		isCurrentCity = LocationUtil.getInstance(context).validateCity();
		if(isCurrentCity){
			// The saved "lat" and "lng" preferences are parsed only when validateCity passes.
			lat = Double.parseDouble(PreferencesUtil.getInstance(context).getPref().getString("lat", null));
			lng = Double.parseDouble(PreferencesUtil.getInstance(context).getPref().getString("lng", null));
		}
	}
	
	public void setMap(int action){
		// Creates the map only on first use, so expanded states survive later calls.
		map = map == null ? new HashMap<Integer,Boolean>() : map;
		if(list != null && list.size() != 0){
			// Init, refresh and filter reset every position to collapsed, because positions may
			// now point at different posts.
			if(action == UIHelper.LISTVIEW_ACTION_INIT || action == UIHelper.LISTVIEW_ACTION_REFRESH
					|| action == UIHelper.LISTVIEW_ACTION_FILTER){
				for(int i = 0; i < list.size(); i++){
					map.put(i, false);
				}
			}else if(action == UIHelper.LISTVIEW_ACTION_MORE){
				// Load-more keeps existing states and adds only new positions; with 10 entries and
				// a list of 20, indices 10 to 19 are set to false.
				for(int i = map.size(); i < list.size(); i++){
					map.put(i, false);
				}
			}
		}
	}
	
	/**
	 * Empties the shared list in place, redraws, then recycles the loader's bitmaps and asks for
	 * garbage collection.
	 */
	public void clear(){
		if(list != null){
			list.clear();
		}
		notifyDataSetChanged();
		if (loader != null) {
			loader.recycleBitmap();
		}
		System.gc();
	}

	@Override
	public int getCount() {
		return list != null ? list.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	class ViewHolder{
		private LinearLayout ll_time;
		private TextView tv_date;
		private TextView tv_time;
		private TextView tv_shopName;
		private TextView tv_distance;
		private TextView tv_title;
		private ImageView iv_extraImg;
		private ImageView iv_detail;
		private LinearLayout ll_detail;
		private TextView tv_content;
		private ImageView iv_thumbImg;
		private MyGridView gv_thumbImgs;
		private LinearLayout ll_weibo;
		private LinearLayout ll_weixin;
		private LinearLayout ll_friends;
	}
	
	/**
	 * Looks up every child view once per inflated row and sizes the two image views from the
	 * default bitmaps' dimensions.
	 */
	private ViewHolder getViewHolder(ViewHolder viewHolder,View view){
		viewHolder.ll_time = (LinearLayout)view.findViewById(R.id.ll_weibo_list_item_l);
		viewHolder.tv_date = (TextView)view.findViewById(R.id.tv_weibo_list_item_date);
		viewHolder.tv_time = (TextView)view.findViewById(R.id.tv_weibo_list_item_time);
		viewHolder.tv_shopName = (TextView)view.findViewById(R.id.tv_weibo_list_item_shopName);
		viewHolder.tv_distance = (TextView)view.findViewById(R.id.tv_weibo_list_item_distance);
		viewHolder.tv_title = (TextView)view.findViewById(R.id.tv_weibo_list_item_title);
		viewHolder.iv_extraImg = (ImageView)view.findViewById(R.id.iv_weibo_list_item_extraImg);
		viewHolder.iv_detail = (ImageView)view.findViewById(R.id.iv_weibo_list_item_detail);
		viewHolder.ll_detail = (LinearLayout)view.findViewById(R.id.ll_weibo_list_item_detail);
		viewHolder.tv_content = (TextView)view.findViewById(R.id.tv_weibo_list_item_content);
		viewHolder.iv_thumbImg = (ImageView)view.findViewById(R.id.iv_weibo_list_item_thumbImg);
		viewHolder.gv_thumbImgs = (MyGridView)view.findViewById(R.id.gv_weibo_list_item_thumbImgs);
		viewHolder.ll_weibo = (LinearLayout)view.findViewById(R.id.ll_weibo_list_item_weibo);
		viewHolder.ll_weixin = (LinearLayout)view.findViewById(R.id.ll_weibo_list_item_weixin);
		viewHolder.ll_friends = (LinearLayout)view.findViewById(R.id.ll_weibo_list_item_friends);
		viewHolder.iv_extraImg.setLayoutParams(LayoutUtil.getImageViewParams(viewHolder.iv_extraImg, extraWidth, extraHeight));
		viewHolder.iv_thumbImg.setLayoutParams(LayoutUtil.getImageViewParams(viewHolder.iv_thumbImg, thumbWidth, thumbHeight));
		return viewHolder;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Inflates a row only when there is none to reuse; recycled rows carry their ViewHolder as
		// the tag.
		if(convertView == null){
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.weibo_list_item,null);
			viewHolder = getViewHolder(viewHolder,convertView);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		SystemUtil.getInstance(context).closeHardwareAccelerated(viewHolder.iv_extraImg);
		
		final Weibo weibo = list.get(position);
		if(weibo != null){
			// The first row always shows both date and time.
			if(position == 0){
				viewHolder.ll_time.setVisibility(View.VISIBLE);
				viewHolder.tv_time.setVisibility(View.VISIBLE);
				viewHolder.tv_date.setText(DateUtil.getInstance().strToStrDate(weibo.getUpTime()));
				viewHolder.tv_time.setText(DateUtil.getInstance().strToStrTime(weibo.getUpTime()));
			}else{
				viewHolder.tv_time.setVisibility(View.INVISIBLE);
				// Compares the day starts of the previous post and this one; a gap of at least
				// 86400000 ms, one day, shows a date header, as for a list ordered newest first.
				long newTime = DateUtil.getInstance().getDayStartTimeFromString(list.get(position - 1).getUpTime());
				long oldTime = DateUtil.getInstance().getDayStartTimeFromString(weibo.getUpTime());
				if(newTime - oldTime >= 86400000){
					viewHolder.ll_time.setVisibility(View.VISIBLE);					
					viewHolder.tv_date.setText(DateUtil.getInstance().strToStrDate(weibo.getUpTime()));					
				}else{
					viewHolder.ll_time.setVisibility(View.INVISIBLE);
				}
			}
			
			viewHolder.tv_shopName.setText(weibo.getShopName());
			//商家距离
			if(isCurrentCity){
				double distance = DistanceUtil.getDistance(lat, lng, weibo.getLat(), weibo.getLng());
				// 2350.7 m becomes (int)2.3507 = 2 with the kilometre suffix; 450.9 m becomes
				// (int)4.509 × 100 = 400 with the metre suffix; below 100 the raw double is shown.
				if(distance >= 1000.0){
					viewHolder.tv_distance.setText(String.valueOf((int)(distance / 1000)) + "千米");
				}else if(distance >= 100.0 && distance < 1000.0){
					viewHolder.tv_distance.setText(String.valueOf(((int)(distance / 100)) * 100) + "米");
				}else{
					viewHolder.tv_distance.setText(String.valueOf(distance) + "米");
				}
			}else{
				// Outside the current city the shop area is shown instead of a distance.
				viewHolder.tv_distance.setText(weibo.getShopArea() != null ? weibo.getShopArea() : null);
			}
			viewHolder.tv_title.setText(weibo.getTitle());
			// Skipped while the map is empty, so a recycled row keeps its last expanded look until
			// setMap runs.
			if(map != null && map.size() != 0){
				viewHolder.iv_detail.setImageResource(map.get(position) ? R.drawable.more_up : R.drawable.more_down);
				viewHolder.ll_detail.setVisibility(map.get(position) ? View.VISIBLE : View.GONE);
			}
			//微博原文详情
			viewHolder.iv_detail.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Toggles this position's state and redraws so the arrow and detail visibility
					// follow.
					map.put(position, !map.get(position));
					notifyDataSetChanged();
				}
			});
			viewHolder.tv_content.setText("@" + weibo.getUserName() + "：" + weibo.getWeiboContent());
			//微博原文配图
			final String extraImgUrl = weibo.getWeiboExtraImgURL();
			// Resets the recycled image to the default first and tags it with the URL, so a late
			// load for an older post is ignored by the tag check in onLoad.
			viewHolder.iv_extraImg.setImageResource(R.drawable.weibo_defaultpic);
			viewHolder.iv_extraImg.setTag(extraImgUrl);
			if(extraImgUrl != null){
				loader.loadBitmap(viewHolder.iv_extraImg, null, extraImgUrl, "thumb/", null, 0, 0,
						new AsyncImageLoader.OnLoadListener() {
							@Override
							public void onLoad(ImageView iv, LinearLayout ll, Bitmap bm,
									int w, int h) {
								if(extraImgUrl.equals(iv.getTag())){
									iv.setImageBitmap(bm);
								}
							}
				});
			}
			String thumbImgUrlStr = weibo.getWeiboThumbImgURL();
			if(thumbImgUrlStr != null && !thumbImgUrlStr.trim().equals("")){
				final String[] thumbImgUrls = thumbImgUrlStr.split(",");
				// One URL uses the single image view; several use the grid; anything else hides
				// both.
				if(thumbImgUrls != null && thumbImgUrls.length == 1){
					viewHolder.iv_thumbImg.setVisibility(View.VISIBLE);
					viewHolder.gv_thumbImgs.setVisibility(View.GONE);
					final String thumbImgUrl = thumbImgUrls[0];
					// Layout params are set again for every bind, because a reused row may have
					// been laid out for a different post.
					viewHolder.iv_thumbImg.setLayoutParams(
							LayoutUtil.getImageViewParams(viewHolder.iv_thumbImg, thumbWidth, thumbHeight));
					viewHolder.iv_thumbImg.setImageResource(R.drawable.defaultpic);
					if(thumbImgUrl != null){
						viewHolder.iv_thumbImg.setTag(thumbImgUrl);
						loader.loadBitmap(viewHolder.iv_thumbImg, null, thumbImgUrl, "thumbnail/", null, 0, 0,
								new AsyncImageLoader.OnLoadListener() {
									@Override
									public void onLoad(ImageView iv, LinearLayout ll, Bitmap bm, int w, int h) {
										if(thumbImgUrl.equals(iv.getTag())){
											iv.setImageBitmap(bm);
										}
									}
						});
						// Tapping the single thumbnail opens it full size in an ImgDialog.
						viewHolder.iv_thumbImg.setOnClickListener(new View.OnClickListener(){

							@Override
							public void onClick(View view) {
								new ImgDialog(context,0L,thumbImgUrl).show();
							}
							
						});
					}
				}else if(thumbImgUrls != null && thumbImgUrls.length > 1){
					viewHolder.iv_thumbImg.setVisibility(View.GONE);
					viewHolder.gv_thumbImgs.setVisibility(View.VISIBLE);
					
					int length = thumbImgUrls.length;
					// Rows are the URL count divided by three, rounded up; 5 URLs give 5 % 3 = 2 >
					// 0, so 2 rows, a 300 by 200 grid.
					int row = length % 3 > 0 ? (length / 3) + 1 : length / 3;
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)viewHolder.gv_thumbImgs.getLayoutParams();
					params.width = 300;
					params.height = row * 100;
					viewHolder.gv_thumbImgs.setLayoutParams(params);
					
					// A fresh WeiboThumbAdapter is built on every bind for this row's URLs.
					WeiboThumbAdapter adapter = new WeiboThumbAdapter(context,thumbImgUrls,false,100,null);
					viewHolder.gv_thumbImgs.setAdapter(adapter);					
				}else{
					viewHolder.iv_thumbImg.setVisibility(View.GONE);
					viewHolder.gv_thumbImgs.setVisibility(View.GONE);
				}
				
			}else{
				viewHolder.iv_thumbImg.setVisibility(View.GONE);
				viewHolder.gv_thumbImgs.setVisibility(View.GONE);
			}
			
			//sina微博转发
			final Handler handler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					switch(msg.what){
						case 6 :
							// Case 6 expects a Long in obj; a positive id gives the success toast,
							// any other value gives the failure toast.
							long weiboId = (Long)msg.obj;
							ToastUtil.s(context, weiboId > 0 ? "转发成功" : "转发失败");
							break;
						case 9 :
							// Case 9 builds a WeiboUtil on this same Handler and branches on arg1:
							// a repost opens the share dialog, and either MID action queries the
							// MID for the post.
							WeiboUtil util = new WeiboUtil(context,this);
			    			if(msg.arg1 == ShareAction.WEIBO_ACTION_REPOST){
			    				util.weiboShareDialog(msg.arg1, weibo.getWeiboId(), "转发微博", null);
			    			}else if(msg.arg1 == ShareAction.WEIBO_ACTION_MID_WEIXIN || msg.arg1 == ShareAction.WEIBO_ACTION_MID_FRIENDS){
			    				util.queryMID(msg.arg1, weibo.getWeiboId());
			    			}
			    			break;
					}
				}
			};
			viewHolder.ll_weibo.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					share(ShareAction.SHARE_ACTION_WEIBO,handler,weibo);
				}
			});
			viewHolder.ll_weixin.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					share(ShareAction.SHARE_ACTION_WECHAT,handler,weibo);
				}
			});
			viewHolder.ll_friends.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					share(ShareAction.SHARE_ACTION_FRIENDS,handler,weibo);
				}
			});
		}
		return convertView;
	}
	
	private void share(int action,Handler handler,Weibo weibo){
		//sina微博
		if(action == ShareAction.SHARE_ACTION_WEIBO){
			WeiboUtil util = null;
			if(util == null){
				util = new WeiboUtil(context,handler);
			}
			util.weiboOAuth(ShareAction.WEIBO_ACTION_REPOST,weibo.getWeiboId(),weibo.getWeiboContent(),null);
		}
		//微信分享
		if(action == ShareAction.SHARE_ACTION_WECHAT || action == ShareAction.SHARE_ACTION_FRIENDS){
			weixinShare(action,weibo);
		}
	}
	
    private void weixinShare(int action,Weibo weibo){
    	//LocalImgUrl
    	String imgPath = null;
    	//WeiboUrl
    	String url = null;
    	if(weibo != null){
    		// The share image is the locally cached copy of the post's attached image, looked up
    		// under the same "thumb/" folder that getView loads into.
    		imgPath = FileUtil.getInstance().getLocalPathByUrl(weibo.getWeiboExtraImgURL(), "thumb/");
    		// The link points at the public statuses/go endpoint, built from the poster's user id
    		// and the post id.
    		url = "http://api.weibo.com/2/statuses/go?uid=" + weibo.getUserWeiboId() +
    				"&id=" + weibo.getWeiboId();
    	}
    	Bitmap bmp = FileUtil.getInstance().getLocalBmpByUrl(imgPath,"thumb/",null);
    	// The context must be an Activity here, because its intent is passed on; the final flag is
    	// true only for the friends action.
    	IWXAPIEventUtil.getInstance(context,((Activity)context).getIntent()).shareWeb(weibo.getTitle(), 
    			weibo.getWeiboContent(), url, bmp, action == ShareAction.SHARE_ACTION_FRIENDS);
    }
    
}
