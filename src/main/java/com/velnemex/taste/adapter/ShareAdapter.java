/*
 * Binds a list of Share records to share_item rows, showing the shop name wrapped in # marks, the
 * content, and a thumbnail decoded from a local file path. Thumbnails are cut to the size of the
 * defaultpic drawable, which the constructor decodes once to read its width and height. Each
 * bitmap shown is tracked beside the ImageView that shows it, in two parallel lists. On an
 * OutOfMemoryError, getView resets all tracked views to the placeholder, recycles their bitmaps
 * and retries the decode once.
 */
package com.velnemex.taste.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnemex.taste.R;
import com.velnemex.taste.debug.LogUtil;
import com.velnemex.taste.entity.Share;
import com.velnemex.taste.util.LayoutUtil;

import java.util.ArrayList;
import java.util.List;

public class ShareAdapter extends BaseAdapter
{
	private final String tag = getClass().getName();
	private LayoutInflater inflater;
	private List<Share> list;

	/**
	 * Thumbnail target size, taken from the placeholder drawable so decoded images match it.
	 */
	private int thumbWidth;
	private int thumbHeight;
	private Bitmap thumbBm;
	/**
	 * Parallel to bitmapList: index i of each list refers to the same ImageView and the bitmap
	 * last set on it, which is null if decoding failed.
	 */
	private List<ImageView> viewList;
	private List<Bitmap> bitmapList;

	public ShareAdapter(Context context,List<Share> list)
	{
		this.list = list;
		this.inflater = LayoutInflater.from(context);
		this.thumbBm = BitmapFactory.decodeResource(context.getResources(), R.drawable.defaultpic);
		this.thumbWidth = this.thumbBm.getWidth();
		this.thumbHeight = this.thumbBm.getHeight();
		this.viewList = new ArrayList<ImageView>();
		this.bitmapList = new ArrayList<Bitmap>();
	}
	
	public void setList(List<Share> list)
	{
		this.list = list;
	}
	
	public void clear()
	{
		if(this.list!=null)
		{
			this.list.clear();
		}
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
			convertView = this.inflater.inflate(R.layout.share_item, null);
			holder.tv_name = (TextView)convertView.findViewById(R.id.tv_share_item_name);
			holder.tv_content = (TextView)convertView.findViewById(R.id.tv_share_item_content);
			holder.iv_thumbImg = (ImageView)convertView.findViewById(R.id.iv_share_item_thumbImg);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)convertView.getTag();
		}
		// The size check keeps a stale position from throwing after clear() or setList() shrinks
		// the list.
		if(this.list!=null&&position<this.list.size())
		{
			Share share = this.list.get(position);
			holder.tv_name.setText("#"+share.getShopName()+"#");
			holder.tv_content.setText(share.getContent());
			String imgPah = share.getWeiboImgPath();
			holder.iv_thumbImg.setLayoutParams(LayoutUtil.getImageViewParams(holder.iv_thumbImg, this.thumbWidth, this.thumbHeight));
			if(imgPah!=null)
			{
				// Reset to VISIBLE on every bind because setImage may have hidden this recycled
				// view for an earlier row.
				holder.iv_thumbImg.setVisibility(View.VISIBLE);
				try
				{
					setImage(holder.iv_thumbImg,imgPah);
				}
				catch(OutOfMemoryError e)
				{
					e.printStackTrace();
					LogUtil.e(this.tag, "OOM");
					// Frees every tracked bitmap, then retries once; a second OutOfMemoryError is
					// not caught here.
					recycleMemory();
					setImage(holder.iv_thumbImg,imgPah);
				}
			}
			else
			{
				holder.iv_thumbImg.setVisibility(View.GONE);
			}
		}
		return convertView;
	}
	
	@SuppressLint("NewApi")
	private void setImage(ImageView imageView,String imgPah)
	{
		Bitmap bitmap = BitmapFactory.decodeFile(imgPah);
		if(bitmap!=null)
		{
			// Scales and centre-crops to the placeholder size, e.g. an 800x600 photo with a
			// 100x100 placeholder becomes a 100x100 image cut from its centre.
			bitmap = ThumbnailUtils.extractThumbnail(bitmap,this.thumbWidth,this.thumbHeight);
			imageView.setImageBitmap(bitmap);
		}
		else
		{
			imageView.setVisibility(View.GONE);
		}
		// One entry per row view: a recycled view's earlier bitmap is replaced, not kept.
		int i = this.viewList.indexOf(imageView);
		if(i<0)
		{
			this.viewList.add(imageView);
			this.bitmapList.add(bitmap);
		}
		else
		{
			this.bitmapList.set(i, bitmap);
		}
	}
	
	private void recycleMemory()
	{
		int i;
		for(i=0;i<this.viewList.size();i++)
		{
			// Views are pointed back at the placeholder before their bitmaps are recycled, so none
			// is left drawing a recycled bitmap.
			this.viewList.get(i).setImageResource(R.drawable.defaultpic);
		}
		this.viewList.clear();
		for(i=0;i<this.bitmapList.size();i++)
		{
			Bitmap bmp = this.bitmapList.get(i);
			if(bmp!=null&&!bmp.isRecycled())
			{
				bmp.recycle();
			}
		}
		this.bitmapList.clear();
	}

	class ViewHolder
	{
		TextView tv_name;
		TextView tv_content;
		ImageView iv_thumbImg;
	}
}
