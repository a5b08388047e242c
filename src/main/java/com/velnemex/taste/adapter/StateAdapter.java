/*
 * Binds a list of Weibo posts to rows showing the title, smiley-parsed content, formatted upload
 * time and images. The thumbnail URL string is split on commas. A single URL goes to one ImageView
 * loaded through the shared AsyncImageLoader, which on tap sends Handler message 47 and opens
 * ImgDialog. Several URLs fill a MyGridView backed by a new WeiboThumbAdapter, which opens
 * LargeImgActivity at the tapped index. clear only empties the list, while clearCache also
 * refreshes the view, recycles the loader's bitmaps and requests garbage collection.
 */
package com.velnemex.taste.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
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
import com.velnemex.taste.widget.ImgDialog;
import com.velnemex.taste.widget.MyGridView;

import java.util.List;

public class StateAdapter extends BaseAdapter
{
	private Context context;
	private LayoutInflater inflater;
	
	private List<Weibo> list;
	private Handler handler;
	
	private AsyncImageLoader loader;	
	
	/**
	 * Decoded only for its size, which sets the single thumbnail's layout before its load
	 * finishes.
	 */
	private Bitmap thumbBm;
	private int thumbWidth;
	private int thumbHeight;	
	
	public StateAdapter(Context context, List<Weibo> list, Handler handler)
	{
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.list = list;
		this.handler = handler;
		
		loader = new AsyncImageLoader();		
		
		thumbBm = BitmapFactory.decodeResource(context.getResources(), R.drawable.defaultpic);
		thumbWidth = thumbBm.getWidth();
		thumbHeight = thumbBm.getHeight();
	}

	public void setList(List<Weibo> list)
	{
		this.list = list;
	}
	
	/**
	 * Unlike clearCache, this does not notify the view or free bitmaps; the caller must refresh
	 * the view itself.
	 */
	public void clear()
	{
		if (list != null)
		{
			list.clear();	
		}
	}
	
	public void clearCache()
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
	
	public int getCount()
	{
		if (list != null)
		{
			return list.size();
		}
		else
		{
			return 0;
		}
	}

	public Object getItem(int position)
	{
		if (list != null)
		{
			return list.get(position);
		}
		else
		{
			return null;
		}
	}

	public long getItemId(int position)
	{
		return position;
	}

	class ViewHolder
	{
		TextView tv_name;
		TextView tv_content;
		TextView tv_time;
		ImageView iv_thumbImg;
		MyGridView gv_thumbImgs;
	}

	public View getView(final int position, View view, ViewGroup parent)
	{
		ViewHolder holder = null;
		if (view == null)
		{
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.state_item, null);
			holder.tv_name = (TextView) view.findViewById(R.id.tv_state_item_name);
			holder.tv_content = (TextView) view.findViewById(R.id.tv_state_item_content);
		    holder.tv_time = (TextView)view.findViewById(R.id.tv_state_item_time);			
			holder.iv_thumbImg = (ImageView) view.findViewById(R.id.iv_state_item_thumbImg);
			holder.gv_thumbImgs = (MyGridView) view.findViewById(R.id.gv_state_item_thumbImgs);
			view.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) view.getTag();
		}

		// A position beyond the list leaves the view unbound.
		if (list != null && position < list.size())
		{
			Weibo w = list.get(position);
			
			holder.tv_name.setText(w.getTitle());
			holder.tv_content.setText(w.getWeiboContent() != null ? SmileyParser.getInstance(context).addSmileySpans(w.getWeiboContent()) : null);
            holder.tv_time.setText(DateUtil.getInstance().strToStr(w.getUpTime()));
			
			String thumbImgUrlStr = w.getWeiboThumbImgURL();
			// A null or whitespace-only string means the post has no images, and both image views
			// are hidden.
			if (thumbImgUrlStr != null && !thumbImgUrlStr.trim().equals(""))
			{
				// split drops trailing empty strings, so "a," yields one URL and the single-image
				// path. ",,," yields an empty array and reaches the final else, while "a,b,c"
				// yields three URLs for the grid.
				final String[] thumbImgUrls = thumbImgUrlStr.split(",");
				if (thumbImgUrls != null && thumbImgUrls.length == 1)
				{
					holder.iv_thumbImg.setVisibility(View.VISIBLE);					
					holder.gv_thumbImgs.setVisibility(View.GONE);
									
					final String thumbImgUrl = thumbImgUrls[0];
					holder.iv_thumbImg.setLayoutParams(LayoutUtil.getImageViewParams(holder.iv_thumbImg, thumbWidth, thumbHeight)); // 按默认图尺寸设置布局参数
					holder.iv_thumbImg.setImageResource(R.drawable.defaultpic);
					
					if (thumbImgUrl != null)
					{
						// The URL tag lets onLoad drop a late bitmap if this ImageView has since
						// been bound to another URL.
						holder.iv_thumbImg.setTag(thumbImgUrl);
						loader.loadBitmap(holder.iv_thumbImg, null, thumbImgUrl, "thumbnail/", null, 0, 0, new AsyncImageLoader.OnLoadListener()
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
								if (handler != null)
								{
									// Message 47 is sent before the dialog opens. ImgDialog gets
									// id 0 with the URL here, whereas the shop list passes an id
									// with a null URL.
									handler.sendEmptyMessage(47);
								}
								
								new ImgDialog(context, 0L, thumbImgUrl).show();								
							}
						});				
					}
				}
				else if (thumbImgUrls != null && thumbImgUrls.length > 1)
				{
					holder.iv_thumbImg.setVisibility(View.GONE);
					holder.gv_thumbImgs.setVisibility(View.VISIBLE);					
					
					// This local shadows the thumbWidth field, so the single-image sizing above is
					// unaffected.
					final int thumbWidth = 100; // 网格项边长
					
					// 高度根据项数动态调整
					int length = thumbImgUrls.length;
					// Rows are the URL count divided by three, rounded up: 4 URLs give 2 rows and
					// a 300 x 200 grid, and 7 URLs give 3 rows.
					int row = length % 3 > 0 ? length / 3 + 1 : length / 3;
					// The cast requires the grid's parent in state_item to be a LinearLayout.
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.gv_thumbImgs.getLayoutParams();
					params.width = thumbWidth * 3;
					params.height = thumbWidth * row;					
					
					holder.gv_thumbImgs.setLayoutParams(params);										
					
					// A new adapter is built on every bind, with the grid cell side length of 100.
					WeiboThumbAdapter adapter = new WeiboThumbAdapter(context, thumbImgUrls, false, thumbWidth, null);					
					holder.gv_thumbImgs.setAdapter(adapter);
					
					holder.gv_thumbImgs.setOnItemClickListener(new AdapterView.OnItemClickListener()
					{

						// This position is the tapped grid cell, not the list row; it is passed to
						// the activity together with the full URL array.
						public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3)
						{
							context.startActivity(new Intent(context, LargeImgActivity.class).putExtra("thumbImgUrls", thumbImgUrls).putExtra("position", position));
						}
						
					});
				}
				else // 消除重用项
				{
					// Reached when the split yields no URLs, as for ",,,", so the image views of a
					// reused row are hidden.
					holder.iv_thumbImg.setVisibility(View.GONE);					
					holder.gv_thumbImgs.setVisibility(View.GONE);
				}
			}
			else // 消除重用项
			{
				holder.iv_thumbImg.setVisibility(View.GONE);				
				holder.gv_thumbImgs.setVisibility(View.GONE);
			}
		}

		return view;
	}
}
