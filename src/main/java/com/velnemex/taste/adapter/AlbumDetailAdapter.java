/*
 * Builds the page views of an album detail gallery: a cover page, then two pages per album item
 * (the item with its picture and as much text as fits, then a page with the rest of the text), one
 * page per listed shop with its weibo rows, and an end page linking to the related shop list. Each
 * page is built once and kept in a position-keyed map, so convertView is never reused. getCount
 * must run before getView, because it sets the size fields getView uses to tell which kind of page
 * a position is. clearCache drops the data, the cached pages and the loaded bitmaps.
 */
package com.velnemex.taste.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnemex.taste.AlbumDetailActivity;
import com.velnemex.taste.R;
import com.velnemex.taste.ShopDetailActivity;
import com.velnemex.taste.SubShopListActivity;
import com.velnemex.taste.SuperActivity;
import com.velnemex.taste.entity.Album;
import com.velnemex.taste.entity.AlbumItem;
import com.velnemex.taste.entity.Shop;
import com.velnemex.taste.entity.Weibo;
import com.velnemex.taste.util.AsyncImageLoader;
import com.velnemex.taste.util.LayoutUtil;
import com.velnemex.taste.util.SystemUtil;
import com.velnemex.taste.widget.ReadView;
import com.velnemex.taste.widget.RoundImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlbumDetailAdapter extends BaseAdapter {

	private Context context;

	private LayoutInflater inflater;

	private Album album;

	private List<AlbumItem> albumItemList;

	private List<Shop> shopList;

	/**
	 * Count label for the end page, built once in the constructor with the shop count coloured.
	 */
	private SpannableString titleSpan;

	/**
	 * Built page per position; getView returns an entry from here when there is one, and only
	 * clearCache empties it.
	 */
	private Map<Integer, View> map;

	/**
	 * One loader shared by all pages, so clearCache can recycle every bitmap they loaded with one
	 * call.
	 */
	private AsyncImageLoader loader;

	/**
	 * Character count read from an item page's ReadView, on touch and when its "more" page is
	 * built; the "more" page shows the content from this item's own offset.
	 */
	private int index;

	/**
	 * Page, item and shop counts as last computed by getCount; getView reads them, so they stay
	 * stale until getCount runs again after the lists change.
	 */
	private int size;

	private int albumItemSize;

	private int shopSize;

	/**
	 * Screen size in pixels: the width sizes images, the height picks padding and text sizes.
	 */
	private int screenWidth;

	private int screenHeight;

	private int titlePadding;

	/**
	 * Text sizes in pixels (applied with COMPLEX_UNIT_PX): large for titles, medium for body text,
	 * small for the cover abstract and the weibo rows.
	 */
	private int large;

	private int medium;

	private int small;

	/**
	 * The context must be an AlbumDetailActivity, as it is cast to one for the screen metrics; the
	 * click handlers also cast it to SuperActivity.
	 */
	public AlbumDetailAdapter(Context context, Album album) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.album = album;
		albumItemList = album.getAlbumItemList();
		shopList = album.getShopList();
		String s = "商户榜单-" + album.getRelatedShopCount() + "家商户";
		titleSpan = new SpannableString(s);
		// i and j bound the count between the hyphen and 家; for a count of 12 the text is
		// 商户榜单-12家商户, i is 5 and j is 7, so only "12" is coloured orange.
		int i = s.indexOf("-") + 1;
		int j = s.indexOf("家");
		titleSpan.setSpan(new ForegroundColorSpan(
				context.getResources().getColor(R.color.orange)), i, j,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		titleSpan.setSpan(new RelativeSizeSpan(1f), i, j,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		map = new HashMap<Integer, View>();
		loader = new AsyncImageLoader();
		screenWidth = SystemUtil.getInstance((AlbumDetailActivity) context)
				.getMetrics().widthPixels;
		screenHeight = SystemUtil.getInstance((AlbumDetailActivity) context)
				.getMetrics().heightPixels;
		// Bands by screen height: 1024 and up gives padding 120 and sizes 50/40/30, 960 to 1023
		// gives 90 and 40/32/25, 800 to 959 gives 50 and 30/25/20, and below 800 gives 20 and
		// 20/12/12.
		if (screenHeight >= 1024) {
			titlePadding = 120;
			large = 50;
			medium = 40;
			small = 30;
		} else if (screenHeight >= 960 && screenHeight < 1024) {
			titlePadding = 90;
			large = 40;
			medium = 32;
			small = 25;
		} else if (screenHeight >= 800 && screenHeight < 960) {
			titlePadding = 50;
			large = 30;
			medium = 25;
			small = 20;
		} else if (screenHeight < 800) {
			titlePadding = 20;
			large = 20;
			medium = 12;
			small = 12;
		}
	}
	
	/**
	 * Empties both lists, drops the album and every cached page, tells the view the data changed,
	 * then recycles the loader's bitmaps and requests a garbage collection.
	 */
	public void clearCache() {
		if (shopList != null) {
			shopList.clear();			
		}
		if (albumItemList != null) {
			albumItemList.clear();
		}
		if (album != null) {
			album = null;
		}
		if (map != null) {
			map.clear();
		}
		notifyDataSetChanged();
		if (loader != null) {
			loader.recycleBitmap();
		}
		System.gc();
	}

	@Override
	public int getCount() {
		// Two pages per album item, one per shop, plus cover and end page; 3 items and 4 shops
		// give 3*2+4+2 = 12 pages: 0 cover, 1 to 6 items, 7 to 10 shops, 11 end.
		albumItemSize = albumItemList != null ? albumItemList.size() : 0;
		shopSize = shopList != null ? shopList.size() : 0;
		size = albumItemSize * 2 + shopSize + 2;
		return size;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A cached page is returned as it is, so each position is inflated and bound only once
		// until clearCache.
		View view = map.get(position);
		if (view == null) {
			// The holder only gathers the new page's views while it is bound; it is not set as the
			// view's tag.
			final ViewHolder holder = new ViewHolder();
			// 标题页
			if (position == 0) {
				view = inflater.inflate(R.layout.album_detail_load, null);
				holder.tv_title = (TextView) view
						.findViewById(R.id.tv_album_detail_load_title);
				holder.tv_content = (TextView) view
						.findViewById(R.id.tv_album_detail_load_content);
				holder.iv_img = (ImageView) view
						.findViewById(R.id.iv_album_detail_load_img);
				holder.tv_title.setText(album.getAlbumName());
				holder.tv_content.setText(album.getAlbumAbstract());
				// The cover image is half the screen width less 10, at a 293:274 ratio; a
				// 720-pixel-wide screen gives 350 by 327.
				final int width = screenWidth / 2 - 10;
				final int height = (int) (width * 274f / 293f);
				holder.iv_img.setLayoutParams(LayoutUtil.getImageViewParams(
						holder.iv_img, width, height));
				holder.tv_content.setLayoutParams(LayoutUtil.getTextViewParams(holder.tv_content, width, 0));
				holder.tv_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, medium);
				holder.tv_content
						.setTextSize(TypedValue.COMPLEX_UNIT_PX, small);
				final String imgUrl = album.getAlbumThumbImgURL();
				holder.iv_img.setImageResource(R.drawable.zj_loading);
				if (imgUrl != null) {
					// The URL is kept as the tag, and the callback sets the bitmap only while the
					// tag still matches it.
					holder.iv_img.setTag(imgUrl);
					loader.loadBitmap(holder.iv_img, null, imgUrl, "album/",
							null, 0, 0, new AsyncImageLoader.OnLoadListener() {

								@Override
								public void onLoad(ImageView iv,
										LinearLayout ll, Bitmap bm,
										int reqWidth, int reqHeight) {
									if (imgUrl.equals(iv.getTag())) {
										iv.setImageBitmap(bitmapScale(bm,
												width));
									}
								}
							});
				}
			}
			// 选集
			else if (position > 0 && position < albumItemSize * 2 + 1) {
				// Positions 1 and 2 belong to item 0, 3 and 4 to item 1, and so on; an odd
				// position is the item's own page and the even one after it is its "more" page.
				final AlbumItem albumItem = albumItemList
						.get((position - 1) / 2);
				if ((position - 1) % 2 == 0) {
					view = inflater.inflate(R.layout.album_detail_album_item,
							null);
					holder.iv_img = (ImageView) view
							.findViewById(R.id.iv_album_detail_album_item_img);
					holder.tv_title = (TextView) view
							.findViewById(R.id.tv_album_detail_album_item_title);
					holder.tv_album = (ReadView) view
							.findViewById(R.id.tv_album_detail_album_item_content);
					holder.iv_tag = (ImageView) view
							.findViewById(R.id.iv_album_detail_album_item_tag);
					final int width = screenWidth;
					// The item image fills the screen width at a 640:492 ratio, so 720 pixels wide
					// gives 553 high.
					final int height = (int) (width * 492f / 640f);
					holder.iv_img.setLayoutParams(LayoutUtil
							.getImageViewParams(holder.iv_img, width, height));
					holder.tv_title.setPadding(5, titlePadding, 5, titlePadding);
					holder.tv_title.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							large);
					holder.tv_album.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							medium);
					// 向左滑动
					if (position == 1) {
						holder.iv_tag.setVisibility(View.VISIBLE);
					}
					holder.tv_title.setText(albumItem.getTitle());
					holder.tv_album.setText(albumItem.getContent());
					final String imgUrl = albumItem.getImgURL();
					holder.iv_img.setImageResource(R.drawable.zj_loading);
					if (imgUrl != null) {
						holder.iv_img.setTag(imgUrl);
						loader.loadBitmap(holder.iv_img, null, imgUrl, "img/",
								null, 0, 0, new AsyncImageLoader.OnLoadListener() {

									@Override
									public void onLoad(ImageView iv,
											LinearLayout ll, Bitmap bm,
											int reqWidth, int reqHeight) {
										if (imgUrl.equals(iv.getTag())) {
											iv.setImageBitmap(bitmapScale(bm,
													width));
										}
									}
								});
					}
					// Returning false passes the touch on to the gallery, so recording index here
					// does not consume any gesture.
					view.setOnTouchListener(new View.OnTouchListener() {

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							index = holder.tv_album.getCharNum();
							return false;
						}
					});
				} else {
					view = inflater.inflate(
							R.layout.album_detail_album_item_more, null);
					holder.tv_album = (ReadView) view
							.findViewById(R.id.tv_album_detail_album_item_content_more);
					holder.tv_album.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							medium);
					// The text goes on from where this item's own page (position - 1) cuts it off; that
					// page is built and laid out at the gallery's size first if it was not shown yet.
					View page = getView(position - 1, null, parent);
					if (page.getWidth() == 0) {
						page.measure(View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY),
								View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.EXACTLY));
						page.layout(0, 0, parent.getWidth(), parent.getHeight());
					}
					// The ReadView's count is taken as the offset where its page stopped, so with
					// a count of 180 the more page shows the content from index 180 on.
					index = ((ReadView) page.findViewById(R.id.tv_album_detail_album_item_content)).getCharNum();
					holder.tv_album.setText(albumItem.getContent().substring(
							index));
				}
			}
			// 榜单商户
			else if (position > 0
					&& position > albumItemSize * 2
					&& position < albumItemSize * 2 + shopSize + 1) {
				view = inflater.inflate(R.layout.album_detail_shop_item, null);
				holder.ll_shoptitle = (LinearLayout) view
						.findViewById(R.id.ll_album_detail_shop_item_shopTitle);
				holder.ll_name = (LinearLayout) view
						.findViewById(R.id.ll_album_detail_shop_item_name);
				holder.ll_img = (LinearLayout) view
						.findViewById(R.id.ll_album_detail_shop_item_img);
				holder.tv_title = (TextView) view
						.findViewById(R.id.tv_album_detail_shop_item_name);
				holder.tv_content = (TextView) view
						.findViewById(R.id.tv_album_detail_shop_item_content);
				holder.iv_shopImg = (RoundImageView) view
						.findViewById(R.id.iv_album_detail_shop_item_img);
				holder.ll_weibolist = (LinearLayout) view
						.findViewById(R.id.ll_album_detail_shop_item_weibolist);
				holder.iv_tag = (ImageView) view
						.findViewById(R.id.iv_album_detail_shop_item_tag);
				SystemUtil.getInstance(context).closeHardwareAccelerated(holder.iv_shopImg);
				// The shop picture is a third of the screen width; its block gets that plus 30 and
				// the name block the rest, so together they span the screen (720 gives 240, 270
				// and 450).
				final int width = screenWidth / 3;
				holder.ll_name.setLayoutParams(LayoutUtil.getLLParamsOfLL(holder.ll_name, screenWidth - width - 30, width));
				holder.ll_img.setLayoutParams(LayoutUtil.getLLParamsOfLL(holder.ll_img, width + 30, width));
				holder.ll_img.setPadding(10, 0, 20, 0);
				holder.tv_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, large);
				holder.tv_content.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						medium);
				// Only the first shop page shows its tag image.
				if (position == 1 + albumItemSize * 2) {
					holder.iv_tag.setVisibility(View.VISIBLE);					
				}
				// Shop pages follow the item pages; with 3 items, position 7 is shop 0.
				final Shop shop = shopList.get(position - 1 - albumItemSize * 2);
				if (shop != null) {
					holder.tv_title.setText(shop.getTitle());
					holder.tv_content.setText(shop.getContent());
					final String imgUrl = shop.getImgURL();
					holder.iv_shopImg.setImageResource(R.drawable.defaultpic);
					if (imgUrl != null) {
						holder.iv_shopImg.setTag(imgUrl);
						// The bitmap is requested at width by width and cut to a centred square of
						// that size by extractThumbnail.
						loader.loadBitmap(holder.iv_shopImg, null, imgUrl,
								"img/", null, width, width, new AsyncImageLoader.OnLoadListener() {

									@Override
									public void onLoad(ImageView iv,
											LinearLayout ll, Bitmap bm,
											int reqWidth, int reqHeight) {
										if (imgUrl.equals(iv.getTag())) {
											iv.setImageBitmap(ThumbnailUtils.extractThumbnail(bm, width, width));
										}
									}
								});
					}
					List<Weibo> list = shop.getWeiboList();
					// Weibo rows are appended once, when the page is first built; a shop whose
					// weibo list is null gets no rows.
					if (list != null) {
						AlbumDetailWeiboAdapter adapter = new AlbumDetailWeiboAdapter(context, list, small);
						adapter.getView(holder.ll_weibolist);
					}
					holder.ll_shoptitle.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Opens the shop's detail page with its id, then runs the
							// SuperActivity forward transition.
							context.startActivity(new Intent(context, ShopDetailActivity.class)
								.putExtra("shopId", shop.getShopId()));
							((SuperActivity) context).goToRight();
						}
					});
				}
			}
			// 尾页
			else if (position == albumItemSize * 2 + shopSize + 1) {
				view = inflater.inflate(R.layout.album_detail_end, null);
				holder.tv_desc = (TextView) view
						.findViewById(R.id.tv_album_detail_end_desc);
				holder.iv_list = (ImageView) view
						.findViewById(R.id.iv_album_detail_end_list);
				holder.iv_map = (ImageView) view
						.findViewById(R.id.iv_album_detail_end_map);
				holder.tv_desc.setText(titleSpan);
				holder.iv_list.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						toRelShopList(true);
					}
				});
				holder.iv_map.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						toRelShopList(false);
					}
				});
			}
			// Every page layout must contain the back button and the page label, since both are
			// looked up and used here for every page type.
			holder.ibtn_back = (ImageButton) view
					.findViewById(R.id.ibtn_album_detail_bottom_back);
			holder.tv_page = (TextView) view
					.findViewById(R.id.tv_album_detail_bottom_page);
			holder.ibtn_back.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					((SuperActivity)context).backToLeft((Activity)context);					
				}
			});
			// Labels are 1-based against the total from getCount, so position 0 of 12 pages reads
			// "1/12".
			holder.tv_page.setText(new StringBuilder().append(position + 1)
					.append("/").append(size).toString());
			map.put(position, view);
		}
		return view;
	}
	
	/**
	 * Starts the related shop list for this album, passing its id, its name and the flag as
	 * isMapMode; the end page's list and map buttons pass opposite values.
	 */
	private void toRelShopList(boolean isMapMode) {
		context.startActivity(new Intent(context, SubShopListActivity.class)
			.putExtra("albumId", album.getAlbumId())
			.putExtra("albumName", album.getAlbumName())
			.putExtra("isMapMode", isMapMode));
		((SuperActivity)context).goToRight();
	}
	
	/**
	 * Scales src uniformly so its width becomes width and the aspect ratio is kept; a 700×400
	 * source at width 350 becomes 350×200. A null source gives null.
	 */
	private Bitmap bitmapScale(Bitmap src, int width) {
		Bitmap bm = null;
		if (src != null) {
			int w = src.getWidth();
			int h = src.getHeight();
			float sca = width * 1f / w * 1f;
			Matrix m = new Matrix();
			m.postScale(sca, sca);
			bm = Bitmap.createBitmap(src, 0, 0, w, h, m, false);
		}
		return bm;
	}

	/**
	 * Holds one page's views while getView binds them; only the fields for that page type are
	 * filled, the others stay null.
	 */
	public class ViewHolder {
		ImageView iv_img;
		TextView tv_title;
		TextView tv_content;
		ReadView tv_album;
		ImageButton ibtn_back;
		TextView tv_page;
		RoundImageView iv_shopImg;
		LinearLayout ll_img;
		LinearLayout ll_name;
		LinearLayout ll_weibolist;
		ImageView iv_tag;
		TextView tv_desc;
		ImageView iv_list;
		ImageView iv_map;
		LinearLayout ll_shoptitle;
	}

}
