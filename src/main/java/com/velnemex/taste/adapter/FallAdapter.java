/*
 * Binds a list of Weibo posts to feed rows in a two-column layout, each row showing a round
 * avatar, the poster's name, the text with smiley spans and zero, one or several thumbnails. The
 * constructor measures a column as half the screen width and reads placeholder sizes from two
 * drawables, and getView reuses those sizes on every bind. Images arrive through one shared
 * AsyncImageLoader, and each callback draws its bitmap only if the view's tag still holds the URL
 * it asked for. Tapping a row opens WeiboDetailActivity, a single thumbnail opens an ImgDialog,
 * and a tap in the multi-image list opens LargeImgActivity at that index.
 */
package com.velnemex.taste.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.velnemex.taste.SuperActivity;
import com.velnemex.taste.WeiboDetailActivity;
import com.velnemex.taste.entity.Weibo;
import com.velnemex.taste.util.AsyncImageLoader;
import com.velnemex.taste.util.LayoutUtil;
import com.velnemex.taste.util.SmileyParser;
import com.velnemex.taste.util.SystemUtil;
import com.velnemex.taste.util.TextUtil;
import com.velnemex.taste.util.UserImgUtil;
import com.velnemex.taste.widget.ImgDialog;
import com.velnemex.taste.widget.MyListView;
import com.velnemex.taste.widget.RoundImageView;

import java.util.List;

public class FallAdapter extends BaseAdapter {

	/**
	 * Held by reference, so clear() empties this same list object for any caller that shares it.
	 */
	private List<Weibo> list;
	private Context context;
	private LayoutInflater inflater;
	/**
	 * One loader serves every row; clearCache is the only place here that calls its recycleBitmap.
	 */
	private AsyncImageLoader loader;

	/**
	 * Decoded only to read the placeholder's size, so a thumbnail with no usable ratio keeps the
	 * placeholder's aspect at column width.
	 */
	private Bitmap thumbBm;
	private int columnWidth;
	private int thumbWidth;
	private int thumbHeight;

	private Bitmap userBm;
	private int userWidth;
	private int userHeight;

	public FallAdapter(Context context, List<Weibo> list) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.list = list;
		loader = new AsyncImageLoader();

		thumbBm = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.defaultpic);
		columnWidth = SystemUtil.getInstance(context).getMetrics().widthPixels / 2;
		thumbWidth = columnWidth;
		// Scales the placeholder's height by the factor that stretches its width to one column: on
		// a 720 px wide screen the column is 360, so a 240x180 placeholder gives scale 1.5 and
		// thumbHeight 270.
		float scale = (float) thumbWidth / (float) thumbBm.getWidth();
		thumbHeight = (int) (thumbBm.getHeight() * scale);

		userBm = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.icon_person);
		// Every avatar view is given this size, so rows line up whether or not the real image has
		// loaded.
		userWidth = userBm.getWidth();
		userHeight = userBm.getHeight();
	}
	
	/**
	 * Only swaps the reference and does not notify, so the caller must call notifyDataSetChanged
	 * for the rows to refresh.
	 */
	public void setList(List<Weibo> list) {
		this.list = list;
	}

	public void clear() {
		if (list != null) {
			list.clear();
		}
		this.notifyDataSetChanged();
	}

	public void clearCache() {
		clear();
		if (loader != null) {
			loader.recycleBitmap();
		}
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Child views are looked up only when a row is first inflated; the holder is stored as the
		// row's tag so recycled rows skip findViewById.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.fall_item, null);

			holder.ll_item = (LinearLayout) convertView
					.findViewById(R.id.ll_fall_item);

			holder.iv_userImg = (RoundImageView) convertView
					.findViewById(R.id.iv_fall_item_userImg);
			holder.iv_thumbImg = (ImageView) convertView
					.findViewById(R.id.iv_fall_item_thumbImg);
			holder.lv_thumbImgs = (MyListView) convertView
					.findViewById(R.id.lv_fall_item_thumbImgs);

			holder.tv_name = (TextView) convertView
					.findViewById(R.id.tv_fall_item_name);
			holder.tv_content = (TextView) convertView
					.findViewById(R.id.tv_fall_item_content);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		/**
		 * 关闭硬件加速
		 */
		SystemUtil.getInstance(context).closeHardwareAccelerated(
				holder.iv_userImg);

		// When the item is null nothing below runs, and a recycled row keeps what it showed
		// before.
		final Weibo w = list.get(position);
		if (w != null) {
			holder.ll_item.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The cast that follows needs the adapter to be built with a SuperActivity
					// context, and goToRight runs after the detail screen is started.
					context.startActivity(new Intent(context,
							WeiboDetailActivity.class).putExtra("weibo", w));
					((SuperActivity) context).goToRight();
				}
			});

			/**
			 * userImg
			 */
			final String userImgUrl = w.getUserSmallImgURL();
			// Size and placeholder are reset on every bind so a recycled row never shows the
			// previous poster's avatar while the new one loads.
			holder.iv_userImg.setLayoutParams(LayoutUtil.getImageViewParams(
					holder.iv_userImg, userWidth, userHeight));
			holder.iv_userImg.setImageResource(R.drawable.icon_person);
			// The tag records which URL (or none) this view now wants; the load callback checks it
			// so a late result for a recycled row is dropped.
			holder.iv_userImg.setTag(userImgUrl);
			if (userImgUrl != null) {
				// The name derived from the URL is passed to the loader together with the head/
				// folder argument.
				final String userImgName = UserImgUtil.getImgName(userImgUrl);
				loader.loadBitmap(holder.iv_userImg, null, userImgUrl,
						"head/", userImgName, 0,
						0, new AsyncImageLoader.OnLoadListener() {
							@Override
							public void onLoad(ImageView iv, LinearLayout ll,
									Bitmap bm, int width, int height) {
								if (userImgUrl.equals(iv.getTag())) {
									iv.setImageBitmap(bm);
								}
							}
						});
			}

			/**
			 * thumbImg(s)
			 */
			String ratioStr = w.getRatio();
			String[] ratios = null;
			if (ratioStr != null) {
				ratioStr = ratioStr.trim();
				ratios = ratioStr.split(",");
			}

			final String thumbImgUrlStr = w.getWeiboThumbImgURL();
			// A null or blank URL string hides both the single image and the image list.
			if (thumbImgUrlStr != null && !thumbImgUrlStr.trim().equals("")) {
				final String[] thumbImgUrls = thumbImgUrlStr.split(",");
				if (thumbImgUrls != null && thumbImgUrls.length == 1) {
					// ImageView
					holder.iv_thumbImg.setVisibility(View.VISIBLE);
					holder.lv_thumbImgs.setVisibility(View.GONE);
					// 调整thumbImg高度
					if (ratios != null && ratios.length == 1
							&& ratios[0] != null
							&& !ratios[0].trim().equals("")) {
						// Height is the column width divided by the ratio: ratio 1.5 at width 360
						// gives 240. The ratio is used only when there is exactly one non-blank
						// value; otherwise the placeholder height applies.
						double ratio = Double.parseDouble(ratios[0]);
						holder.iv_thumbImg.setLayoutParams(LayoutUtil
								.getImageViewParams(holder.iv_thumbImg,
										thumbWidth,
										(int) ((double) thumbWidth / ratio)));
					} else {
						holder.iv_thumbImg.setLayoutParams(LayoutUtil
								.getImageViewParams(holder.iv_thumbImg,
										thumbWidth, thumbHeight));
					}
					// The URL is rewritten with the bmiddle/ argument; a null result leaves the
					// placeholder and attaches neither a load nor a click handler.
					final String thumbImgUrl = TextUtil.getInstance()
								.replaceWeiboImgUrl(thumbImgUrls[0], "bmiddle/");
					// The placeholder goes in before the load starts so a recycled row does not
					// keep showing the previous post's picture.
					holder.iv_thumbImg.setImageResource(R.drawable.defaultpic);
					if (thumbImgUrl != null) {
						holder.iv_thumbImg.setTag(thumbImgUrl);
						loader.loadBitmap(holder.iv_thumbImg, null, thumbImgUrl,
								"bmiddle/", null, 0, 0,
								new AsyncImageLoader.OnLoadListener() {
									@Override
									public void onLoad(ImageView iv,
											LinearLayout ll, Bitmap bm,
											int width, int height) {
										if (thumbImgUrl.equals(iv.getTag())) {
											iv.setImageBitmap(bm);
										}
									}
								});
						holder.iv_thumbImg
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										new ImgDialog(context, 0L, thumbImgUrl)
												.show();
									}
								});
					}
				} else if (thumbImgUrls != null && thumbImgUrls.length > 1) {
					// ListView
					holder.iv_thumbImg.setVisibility(View.GONE);
					holder.lv_thumbImgs.setVisibility(View.VISIBLE);
					int length = thumbImgUrls.length;
					// The existing layout params are cast, so the list must sit inside a
					// LinearLayout; its height is one column width per image, so 3 images in a 360
					// px column give 1080 px.
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.lv_thumbImgs
							.getLayoutParams();
					params.width = columnWidth;
					params.height = columnWidth * length;
					holder.lv_thumbImgs.setLayoutParams(params);
					// A new WeiboThumbAdapter is built on every bind, receiving the URLs, the
					// column width and the ratios array, which may be null.
					WeiboThumbAdapter adapter = new WeiboThumbAdapter(context,
							thumbImgUrls, true, columnWidth, ratios);
					holder.lv_thumbImgs.setAdapter(adapter);
					holder.lv_thumbImgs
							.setOnItemClickListener(new AdapterView.OnItemClickListener() {

								@Override
								public void onItemClick(AdapterView<?> parent,
										View view, int position, long id) {
									// The index is checked against the array before the whole URL
									// array and the tapped index are passed to LargeImgActivity.
									if (thumbImgUrls != null
											&& thumbImgUrls.length != 0
											&& position < thumbImgUrls.length) {
										context.startActivity(new Intent(
												context,
												LargeImgActivity.class)
												.putExtra("thumbImgUrls",
														thumbImgUrls).putExtra(
														"position", position));
									}
								}
							});
				} else {
					// Gone
					holder.iv_thumbImg.setVisibility(View.GONE);
					holder.lv_thumbImgs.setVisibility(View.GONE);
				}
			} else {
				// Gone
				holder.iv_thumbImg.setVisibility(View.GONE);
				holder.lv_thumbImgs.setVisibility(View.GONE);
			}

			/**
			 * userName
			 */
			holder.tv_name.setText(w.getUserName());

			/**
			 * content
			 */
			holder.tv_content.setText((w.getWeiboContent() != null ? SmileyParser
					.getInstance(context).addSmileySpans(w.getWeiboContent())
					: null));
		}

		return convertView;
	}

	/**
	 * Caches one row's child views; stored as the row's tag in getView.
	 */
	class ViewHolder {
		LinearLayout ll_item;
		RoundImageView iv_userImg;
		ImageView iv_thumbImg;
		MyListView lv_thumbImgs;
		TextView tv_name, tv_content;
	}

}
