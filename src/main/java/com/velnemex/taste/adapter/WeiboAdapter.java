/*
 * Renders a feed of posts, each with an avatar, user name, formatted time, text with smiley spans,
 * and either one thumbnail, a grid of thumbnails or none. Images come from an AsyncImageLoader
 * shared by all rows. Each ImageView is tagged with its URL before loading, so the callback can
 * tell whether the view still belongs to the same post. Placeholder bitmaps decoded in the
 * constructor give the sizes used for the image layout params, and clearCache empties the list
 * before asking the loader to recycle its bitmaps.
 */
package com.velnemex.taste.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnemex.taste.LargeImgActivity;
import com.velnemex.taste.R;
import com.velnemex.taste.entity.Weibo;
import com.velnemex.taste.util.AsyncImageLoader;
import com.velnemex.taste.util.DateUtil;
import com.velnemex.taste.util.LayoutUtil;
import com.velnemex.taste.util.SmileyParser;
import com.velnemex.taste.util.SystemUtil;
import com.velnemex.taste.util.UserImgUtil;
import com.velnemex.taste.widget.ImgDialog;
import com.velnemex.taste.widget.MyGridView;
import com.velnemex.taste.widget.RoundImageView;

import java.util.List;

public class WeiboAdapter extends BaseAdapter
{
	
	private Context context;
	private LayoutInflater inflater;
	private List<Weibo> list;  //微薄文章列表
	private Handler handler;
	private AsyncImageLoader loader;  //图片异步加载器
	//用户头像
	private Bitmap userBm;
	private int userWidth;  //容器宽
	private int userHeight;  //容器高
	//小图标
	private Bitmap thumbBm;
	private int thumbWidth;  //容器宽
	private int thumbHeight;  //容器高

    //记录列表控制器
	public WeiboAdapter(Context context, List<Weibo> list, Handler handler)
	{
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.list = list;
		this.handler = handler;
		loader = new AsyncImageLoader();
		//小图标占位图
		thumbBm = BitmapFactory.decodeResource(context.getResources(), R.drawable.defaultpic);
		//读取小图标占位图的宽、高
		thumbWidth = thumbBm.getWidth();
		thumbHeight = thumbBm.getHeight();
		//默认用户头像
		//占位图创建方式：调用工厂方法，BitmapFactory解码资源文件（位图）类，解码成getResources()资源管理器管理的，以“R.drawable.icon_person”为名的标识
		userBm = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_person);
		//读取默认用户头像的宽、高
		userWidth = userBm.getWidth();
		userHeight = userBm.getHeight();
	}
	
	
	/**
	 * Unlike clear, this does not call notifyDataSetChanged, so the caller must trigger the
	 * redraw.
	 */
	public void setList(List<Weibo> list)
	{
		this.list = list;
	}
	
	
	public void clear()
	{
		// Empties the list object the adapter holds, which is the one the caller passed in, then
		// redraws with zero rows.
		if(list != null)
			list.clear();
		notifyDataSetChanged();
	}
	
	
	public void clearCache()
	{
		clear();  //清理集合内所有元素
		//回收已加载的位图
		if(loader != null)
			loader.recycleBitmap();
	}
	
	
	@Override
	public int getCount()
	{
		if(list != null)
			return list.size();
		else
			return 0;
	}

	
	@Override
	public Object getItem(int position)
	{
		if(list != null)
			return list.get(position);
		else
			return null;
	}

	
	@Override
	public long getItemId(int position)
	{
		return position;
	}

	
	//重写是为了改变展现方式
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ViewHolder holder;
		if(convertView == null)
		{
			holder = new ViewHolder();
			//控制文件布局layout
			convertView = inflater.inflate(R.layout.weibo_item, null);  //涉及weibo_item.xml
			holder.iv_userImg = (RoundImageView)convertView.findViewById(R.id.iv_weibo_item_userImg);
			holder.tv_name = (TextView)convertView.findViewById(R.id.tv_weibo_item_name);
			holder.tv_time = (TextView)convertView.findViewById(R.id.tv_weibo_item_time);
			holder.tv_content = (TextView)convertView.findViewById(R.id.tv_weibo_item_content);
			holder.iv_thumbImg = (ImageView)convertView.findViewById(R.id.iv_weibo_item_thumbImg);
			holder.gv_thumbImgs = (MyGridView)convertView.findViewById(R.id.gv_weibo_item_thumbImgs);
			
			convertView.setTag(holder);
		}
		else
			holder = (ViewHolder)convertView.getTag();
		
		//关闭头像控件的硬件加速
		SystemUtil.getInstance(context).closeHardwareAccelerated(holder.iv_userImg);
		
		if(list != null && position < list.size())
		{
		    //返回当前内容
			final Weibo w = list.get(position);  //对应数据字段
                        
            //用户头像
		    final String userImgUrl = w.getUserSmallImgURL();   //信息对应数据类提取
		    // Each bind resets the avatar to the default image first, so a reused row does not
		    // show the previous post's avatar while the new one loads.
		    holder.iv_userImg.setLayoutParams(LayoutUtil.getImageViewParams(holder.iv_userImg, userWidth, userHeight));  //按默认头像尺寸设置布局参数
		    holder.iv_userImg.setImageResource(R.drawable.icon_person);
			// The tag is set before the load starts, to no URL when there is none; the callback
			// draws only if the tag still matches, because the view may have been reused by then.
			holder.iv_userImg.setTag(userImgUrl);  //以URL标记控件，防止复用时图片错位
			// With no URL the default avatar stays and no load starts.
			if(userImgUrl != null)
			{
				String userImgName = UserImgUtil.getImgName(userImgUrl);  //由URL得到图片文件名
				// Avatars are cached under "head/" with a file name derived from the URL, while
				// thumbnails below pass a null name.
				loader.loadBitmap(holder.iv_userImg, null, userImgUrl, "head/", userImgName, 0, 0,
					new AsyncImageLoader.OnLoadListener()
					{
						public void onLoad(ImageView iv, LinearLayout ll, Bitmap bm, int w, int h)  //回调函数
						{
							if(userImgUrl.equals(iv.getTag()))
								iv.setImageBitmap(bm);
						}
					}
				);
			}
			
			//返回并输出其它动态文章内容到weibo_item
			holder.tv_name.setText(w.getUserName());
		    holder.tv_time.setText(DateUtil.getInstance().strToStr(w.getUpTime()));
		    holder.tv_content.setText(w.getWeiboContent() != null ? SmileyParser.getInstance(context).addSmileySpans(w.getWeiboContent()) : null);
		    
			final String thumbImgUrlStr = w.getWeiboThumbImgURL();   
			//若文章包括配图
			if(thumbImgUrlStr != null && !thumbImgUrlStr.trim().equals(""))  
			{
				// split drops trailing empty strings. So "a.jpg," yields one URL and takes the
				// single-image branch, while "," yields an empty array and falls to the branch
				// that hides both views.
				final String[] thumbImgUrls = thumbImgUrlStr.split(",");   //通过分隔符","将地址字符串拆分成地址数组

				if(thumbImgUrls != null && thumbImgUrls.length == 1)   //若只有一个配图，单独加载
				{
			    	//显示小图片，隐藏配图列表
			    	holder.iv_thumbImg.setVisibility(View.VISIBLE);
			    	holder.gv_thumbImgs.setVisibility(View.GONE);
			    	
			    	final String thumbImgUrl = thumbImgUrls[0];
		            holder.iv_thumbImg.setLayoutParams(LayoutUtil.getImageViewParams(holder.iv_thumbImg, thumbWidth, thumbHeight));
				    holder.iv_thumbImg.setImageResource(R.drawable.defaultpic);
				    if(thumbImgUrl != null)  //如果还存在图片链接地址
				    {
					    holder.iv_thumbImg.setTag(thumbImgUrl);
		                loader.loadBitmap(holder.iv_thumbImg, null, thumbImgUrl, "thumbnail/", null, 0, 0,
		                	new AsyncImageLoader.OnLoadListener()
		                	{
								public void onLoad(ImageView iv, LinearLayout ll, Bitmap bm, int w, int h) 
								{
									if(thumbImgUrl.equals(iv.getTag()))
										iv.setImageBitmap(bm);
								}
							}
		                );
		                // Tapping the single thumbnail first sends message 47 to the handler, when
		                // there is one, and then opens an ImgDialog for that URL.
		                holder.iv_thumbImg.setOnClickListener(new View.OnClickListener()
		                    {
								@Override
								public void onClick(View v)
								{
									if(handler != null)
									    handler.sendEmptyMessage(47);  //向处理器发送消息
								    new ImgDialog(context, 0L, thumbImgUrl).show();
								}
		                    }
		                );
				    }
				}
				else if(thumbImgUrls != null && thumbImgUrls.length > 1)   //若有多个配图，加载配图列表
				{
			    	//隐藏小图片，显示配图列表
			    	holder.iv_thumbImg.setVisibility(View.GONE);
			    	holder.gv_thumbImgs.setVisibility(View.VISIBLE);
			    	
					// The row count is the URL count divided by three, rounded up. For example, 4
					// URLs give 2 rows, so the grid is sized 300 by 200 pixels with 100-pixel
					// cells.
					int length = thumbImgUrls.length;
					int row = 0; 
					if(length % 3 > 0)
						row = (length / 3) + 1;
					else
						row = length / 3;
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)holder.gv_thumbImgs.getLayoutParams();
					params.width = 3 * 100;  //长度
					params.height = row * 100;   //高度
					holder.gv_thumbImgs.setLayoutParams(params);

					// A new thumbnail adapter is built on every bind, because each post carries
					// its own URL array; the 100 passed here matches the cell size used for the
					// grid above.
					WeiboThumbAdapter adapter = new WeiboThumbAdapter(context, thumbImgUrls, false, 100, null);
					holder.gv_thumbImgs.setAdapter(adapter); 
					holder.gv_thumbImgs.setOnItemClickListener(new AdapterView.OnItemClickListener() 
					{
						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) 
						{
							// The inner position parameter shadows the row position, so the extra
							// holds the index of the tapped thumbnail within this post's URL
							// array.
							context.startActivity(new Intent(context, LargeImgActivity.class).putExtra("thumbImgUrls", thumbImgUrls).putExtra("position", position));
						}
					});
				}
				else
				{
			    	//隐藏小图片和配图列表
			    	holder.iv_thumbImg.setVisibility(View.GONE);
			    	holder.gv_thumbImgs.setVisibility(View.GONE);
				}
			}
			else
			{
		    	//隐藏小图片和配图列表
		    	holder.iv_thumbImg.setVisibility(View.GONE);
		    	holder.gv_thumbImgs.setVisibility(View.GONE);
			}
			
			//设置内容字体
			holder.tv_content.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.tv_name.getTextSize() + 2);
		}
		
		return convertView;
	}
	
	
	/**
	 * Stored as the row's tag, so a recycled row reuses its looked-up views instead of searching
	 * the layout again.
	 */
	class ViewHolder  //从资源文件方式看业务，可理解为XML图形界面控件和业务私有成员一一对应
	{
		RoundImageView iv_userImg;
		TextView tv_name;
		TextView tv_time;
		TextView tv_content;
		ImageView iv_thumbImg;  //单张图片
		MyGridView gv_thumbImgs;  //图片列表
	}
	
}
