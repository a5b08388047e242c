/*
 * Backs a ranking list whose first row is a header with album and weibo toggle buttons, followed
 * by one row per Weibo in the list. Every getView position after 0 maps to list index position
 * minus one. The expand or collapse state of each row is kept in a map keyed by that list index.
 * setMap fills the map for the current list, and each row's checkbox writes back to it and then
 * triggers a rebind. getView resets both images to their default drawables and then starts async
 * loads, using the view tag to discard results that arrive after the view was recycled for another
 * row.
 */
package com.velnemex.taste.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.velnemex.taste.R;
import com.velnemex.taste.common.UIHelper;
import com.velnemex.taste.entity.Weibo;
import com.velnemex.taste.util.AsyncImageLoader;
import com.velnemex.taste.util.DateUtil;
import com.velnemex.taste.util.LayoutUtil;
import com.velnemex.taste.util.SystemUtil;
import com.velnemex.taste.util.UserImgUtil;
import com.velnemex.taste.widget.RoundImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** 
 * @description 微博榜单
 */
public class WeiboBangdanAdapter extends BaseAdapter{
	private Context context;
	private Resources res; 
	/**
	 * Holds the most recently inflated header, so getView can tell a recycled header apart from a
	 * row view.
	 */
	private View topView;
	private LayoutInflater inflater;
	private List<Weibo> list;
	
	//记录详情选中情况的map，key为position，value为true是当前有选中，否则没选中
	private Map<Integer, Boolean> map;
	
	//主页面Handler
	private Handler handler;
	
	//图片异步加载
	private AsyncImageLoader loader;
	//缩略图宽、高
	private int thumbWidth, thumbHeight;
	/**
	 * Decoded only so its width and height can size every thumbnail ImageView; the same holds for
	 * userBm and avatars.
	 */
	private Bitmap thumbBm;
	//用户图片宽、高
	private int userWidth, userHeight;
	private Bitmap userBm;
	
	/**
	 * @descriiton 构造方法
	 */
	public WeiboBangdanAdapter(Context context, List<Weibo> list, Handler handler){
		this.context = context;
		res = context.getResources();
		inflater = LayoutInflater.from(context);
		this.list = list;
		this.handler = handler;
		
		//图片异步加载类，设置缓存路径为默认
		loader = new AsyncImageLoader();
		
		//获取缩略图默认的宽、高
		thumbBm = BitmapFactory.decodeResource(context.getResources(), R.drawable.weibo_defaultpic);
		thumbWidth = thumbBm.getWidth();
		thumbHeight = thumbBm.getHeight();
		//获取用户图片默认的宽、高
		userBm = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_person);
		userWidth = userBm.getWidth();
		userHeight = userBm.getHeight();
	}
	
	/**
	 * @description 给适配器传数据源List
	 */
	public void setList(List<Weibo> list){
		this.list = list;
	}
	/**
	 * @description 设置map
	 */
	public void setMap(int action){
		// Creates the map lazily on the first call, so getView sees a null map until setMap has
		// run once.
		map = map == null ? new HashMap<Integer, Boolean>() : map;
		// A null or empty list leaves the map exactly as it was.
		if(list != null && list.size() != 0){
			// Actions 1, 2 and 3 reset every row to collapsed; any other action besides 4 leaves map
			// unchanged.
			if(action == UIHelper.LISTVIEW_ACTION_INIT || action == UIHelper.LISTVIEW_ACTION_REFRESH
					|| action == UIHelper.LISTVIEW_ACTION_FILTER){	//直接赋值
				for(int i = 0 ; i < list.size() ; i++){
					map.put(i, false);
				}
			}else if(action == UIHelper.LISTVIEW_ACTION_MORE){	//只赋值增加部分
				// Action 4 fills only indexes past the current map size, keeping expand states of
				// rows already loaded; with 10 entries and a list of 15, indexes 10 to 14 get
				// false.
				for(int i = map.size() ; i < list.size() ; i++){
					map.put(i, false);
				}
			}
		}
	}
	
	/**
	 * @description 清空适配器数据
	 */
	public void clear(){
		// Clears the same List object that was passed in, so the caller's list is emptied too; the
		// expand map is not cleared.
		if(list != null)
			list.clear();
		notifyDataSetChanged();
		if(loader != null)
			loader.recycleBitmap();
		System.gc();
	}

	/**
	 * The header row is always counted: a null or empty list gives 1, and five weibos give 6.
	 */
	@Override
	public int getCount() {
		//增加了1，是因为要在首条数据前添加一个相册、微博切换按钮
		return list != null ? list.size()+1 : 1;
	}
	@Override
	public Object getItem(int position) {
		// No item object is given for any position; rows read their data through position minus
		// one inside getView.
		return null;
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	private TopViewHolder getTopViewHolder(TopViewHolder holder, View convertView){
		holder.rg_main = (RadioGroup) convertView.findViewById(R.id.rg_album_list_top_item);
		holder.rbtn_album = (RadioButton) convertView.findViewById(R.id.rbtn_album_list_top_item_album);
		holder.rbtn_weibo = (RadioButton) convertView.findViewById(R.id.rbtn_album_list_top_item_weibo);
		return holder;
	}
	
	/**
	 * Looks up the row's views and sizes both round images from the default drawables' dimensions
	 * measured in the constructor.
	 */
	private ViewHolder getViewHolder(ViewHolder holder, View convertView){
		holder.iv_thumbImg = (RoundImageView) convertView.findViewById(R.id.iv_weibo_simple_item_thumbImg);
		holder.tv_title = (TextView) convertView.findViewById(R.id.tv_weibo_simple_item_title);
		holder.tv_content = (TextView) convertView.findViewById(R.id.tv_weibo_simple_item_content);
		holder.chk_detail = (CheckBox) convertView.findViewById(R.id.chk_fragment_simple_item_detail);
		holder.iv_userImg = (RoundImageView) convertView.findViewById(R.id.iv_weibo_simple_item_userImg);
		holder.tv_userName = (TextView) convertView.findViewById(R.id.tv_weibo_simple_item_userName);
		holder.tv_time = (TextView) convertView.findViewById(R.id.tv_weibo_simple_item_time);
		//设置缩略图宽、高
		holder.iv_thumbImg.setLayoutParams(LayoutUtil.getImageViewParams(holder.iv_thumbImg, thumbWidth, thumbHeight));
		//设置用户图片宽、高
		holder.iv_userImg.setLayoutParams(LayoutUtil.getImageViewParams(holder.iv_userImg, userWidth, userHeight));
		return holder;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The header is inflated anew on every call instead of reusing convertView, and it
		// replaces topView.
		if(position == 0){ //首条数据前的相册、微博切换按钮
			TopViewHolder holder = new TopViewHolder();
			topView = inflater.inflate(R.layout.album_list_top_item, null);
			holder = getTopViewHolder(holder, topView);
			// The weibo button is checked before the listener is attached, so this check does not
			// fire the callback.
			holder.rg_main.check(R.id.rbtn_album_list_top_item_weibo);
			holder.rbtn_album.setTextColor(res.getColor(R.color.black_custom3));
			holder.rbtn_weibo.setTextColor(res.getColor(R.color.white));
			holder.rg_main.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					if(checkedId == R.id.rbtn_album_list_top_item_album){ //切换至相册
						if(handler != null)
							handler.obtainMessage(91, false).sendToTarget();
					}
				}
			});
			
			convertView = topView;
		}else{ //非首条数据
			ViewHolder viewHolder;
			// A recycled header carries no ViewHolder tag and the wrong layout, so a fresh row
			// layout is inflated for it.
			if(convertView == null || (convertView != null && convertView == topView)){
				viewHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.weibo_simple_item, null);
				viewHolder = getViewHolder(viewHolder, convertView);
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder) convertView.getTag();
				// Any other recycled view without a tag is also replaced by a newly inflated row.
				if(viewHolder == null){
					viewHolder = new ViewHolder();
					convertView = inflater.inflate(R.layout.weibo_simple_item, null);
					viewHolder = getViewHolder(viewHolder, convertView);
					convertView.setTag(viewHolder);
				}
			}
			
			//取消硬件加速
			SystemUtil.getInstance(context).closeHardwareAccelerated(viewHolder.iv_thumbImg);
			SystemUtil.getInstance(context).closeHardwareAccelerated(viewHolder.iv_userImg);
			final ViewHolder holder = viewHolder;
			
			//减1，是因为首条数据前面有相册、微博切换按钮
			final int pos = position - 1;
			// Skips binding when the list has shrunk below this position, and returns the view
			// unchanged.
			if(list != null && pos < list.size()){
				Weibo weibo = list.get(pos);
				
				//标题：如果标题为空，用微博内容作为标题
				String titleStr;
				// A title made only of whitespace counts as empty and falls back to the content.
				if(weibo.getTitle() != null && !weibo.getTitle().trim().equals("")){
					titleStr = weibo.getTitle();
				}else{
					titleStr = weibo.getWeiboContent();
				}
				holder.tv_title.setText(titleStr);
				//微博内容
				holder.tv_content.setText(weibo.getWeiboContent());
				
				//处理微博内容的折叠/展开样式
				if(map != null && map.size() != 0){
					holder.chk_detail.setChecked(map.get(pos));
					if(map.get(pos)){
						// Expanded rows show every line with no ellipsis; collapsed rows show two
						// lines ending in an ellipsis.
						holder.tv_content.setMaxLines(Integer.MAX_VALUE);
						holder.tv_content.setEllipsize(null);
					}else{
						holder.tv_content.setMaxLines(2);
						holder.tv_content.setEllipsize(TextUtils.TruncateAt.END);
					}
				}
				// The listener is replaced on each bind and captures pos, so a click stores the
				// state for this data index, and the rebind then applies the matching line limit.
				holder.chk_detail.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						map.put(pos, holder.chk_detail.isChecked());
						notifyDataSetChanged();
					}
				});
				
				holder.tv_userName.setText(weibo.getUserName());
				holder.tv_time.setText(DateUtil.getInstance().strToStr(weibo.getUpTime()));
				
				final String thumbImgUrl = weibo.getWeiboExtraImgURL();
				//异步加载缩略图
				holder.iv_thumbImg.setImageResource(R.drawable.weibo_defaultpic);
				// The tag records which URL (or none) this recycled ImageView currently wants, so a
				// late load for an earlier row is dropped in the callback below.
				holder.iv_thumbImg.setTag(thumbImgUrl);
				if(thumbImgUrl != null){
					// Thumbnails go through the loader with the "bangdan/" folder and no file
					// name.
					loader.loadBitmap(holder.iv_thumbImg, null, thumbImgUrl, "bangdan/", null, 0, 0, new AsyncImageLoader.OnLoadListener() {
						@Override
						public void onLoad(ImageView imageView, LinearLayout linearLayout, Bitmap bitmap, int width, int height) {
							if(thumbImgUrl.equals(imageView.getTag())){
								imageView.setImageBitmap(bitmap);
							}
						}
					});
				}
				
				//异步加载用户图片
				final String userImgUrl = weibo.getUserSmallImgURL();
				holder.iv_userImg.setImageResource(R.drawable.icon_person);
				holder.iv_userImg.setTag(userImgUrl);
				if(userImgUrl != null){
					// Avatars are passed with the "head/" folder and a file name taken from
					// UserImgUtil.getImgName of the URL.
					String userImgName = UserImgUtil.getImgName(userImgUrl);
					loader.loadBitmap(holder.iv_userImg, null, userImgUrl, "head/", userImgName, 0, 0, new AsyncImageLoader.OnLoadListener() {
						@Override
						public void onLoad(ImageView imageView, LinearLayout linearLayout, Bitmap bitmap, int width, int height) {
							if(userImgUrl.equals(imageView.getTag())){
								imageView.setImageBitmap(bitmap);
							}
						}
					});
				}
			}
		}
		return convertView;
	}
	
	/**
	 * Not stored as a tag; a new one is built on each header bind.
	 */
	class TopViewHolder{
		private RadioGroup rg_main;
		private RadioButton rbtn_album, rbtn_weibo;
	}
	/**
	 * Stored as the row view's tag so that recycled rows skip the findViewById calls.
	 */
	class ViewHolder{
		private RoundImageView iv_thumbImg;  //缩略图
		private TextView tv_title;		//标题
		private TextView tv_content;	//内容
		private CheckBox chk_detail;	//是否展开微博内容
		private RoundImageView iv_userImg;	//用户头像
		private TextView tv_userName;	//用户昵称
		private TextView tv_time;	//微博发布时间
	}
}
