/*
 * Fills a TableLayout with a three-column grid of thumbnails, one cell per URL. Each cell shows a
 * default picture while AsyncImageLoader fetches a 100 by 100 thumbnail into the thumb/ directory.
 * The result goes to the caller's listener, and tapping a cell opens LargeImgActivity at that
 * cell's position in the full URL array.
 */
package com.velnemex.taste.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.velnemex.taste.LargeImgActivity;
import com.velnemex.taste.R;

public class AsyncTableUtil {

	@SuppressLint("NewApi")
	public void fillTableLayout(final Context context,
			final TableLayout parent, final String[] thumbImgUrls,
			final AsyncImageLoader loader, final OnLoadListener listener) {
		int count = thumbImgUrls.length;
		// Rounds up, so 7 URLs give 3 rows and a table sized 300 by 300; an empty array gives no
		// rows and zero height. The parent must already have layout params.
		int rowCount = count % 3 > 0 ? (count / 3 + 1) : (count / 3);
		ViewGroup.LayoutParams params = parent.getLayoutParams();
		params.width = 300;
		params.height = 100 * rowCount;
		parent.setLayoutParams(params);

		for (int i = 0; i < rowCount; i++) {
			TableRow row = new TableRow(context);
			// Only a last row that is not full gets fewer cells; with 7 URLs the last row holds 1
			// image and 2 blank views.
			int cellCount = i + 1 == rowCount && count % 3 > 0 ? (count % 3) : 3;
			// 每行固定3格，最后一行多余的格子留空
			for (int j = 0; j < 3; j++) {
				final ImageView iv = new ImageView(context);
				if (i + 1 != rowCount || j < cellCount) {
					final int position = i * 3 + j;
					final String thumbImgUrl = thumbImgUrls[position];
					iv.setImageResource(R.drawable.defaultpic);
					iv.setTag(thumbImgUrl);
					loader.loadBitmap(iv, null, thumbImgUrl,
							"thumb/", null, 100, 100,
							new AsyncImageLoader.OnLoadListener() {
								@Override
								public void onLoad(ImageView iv,
										LinearLayout ll, Bitmap bmp, int w,
										int h) {
									// Drops the result unless the view is still tagged with this
									// cell's URL.
									if (thumbImgUrl.equals(iv.getTag())) {
										listener.onLoad(parent, iv, bmp, w, h);
									}
								}
							});

					iv.setOnClickListener(new View.OnClickListener() { // 查看大图
								@Override
								public void onClick(View arg0) {
									context.startActivity(new Intent(context,
											LargeImgActivity.class)
											.putExtra("thumbImgUrls",
													thumbImgUrls).putExtra(
													"position", position));
								}
							});
				}
				row.addView(iv, 100, 100);
			}
			parent.addView(row);
		}
	}

	public interface OnLoadListener {
		public void onLoad(TableLayout parent, ImageView iv, Bitmap bmp,
				int width, int height);
	}
}
