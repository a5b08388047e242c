/*
 * Stand-in for Baidu's map view. There is no map renderer here: it is a plain View that keeps the
 * centre and zoom (through its MapController) and its overlays, and draws the overlays flat on a
 * plain ground (no tiles) in a simple projection of 256 dp per 360 degrees at zoom 0. Dragging
 * moves the centre and reports onMapMoveFinish, a double tap zooms in when enabled, and a tap on
 * a marker reaches its ItemizedOverlay.
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.mapapi.BMapManager;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {

	private final MapController controller = new MapController(this);
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final Handler main = new Handler(Looper.getMainLooper());
	private GestureDetector detector;
	private MKMapViewListener listener;
	private boolean doubleClickZooming;
	private boolean dragging;
	PopupOverlay popup;

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				double e6 = e6PerPixel();
				GeoPoint c = controller.center;
				controller.center = new GeoPoint((int) (c.getLatitudeE6() - dy * e6), (int) (c.getLongitudeE6() + dx * e6));
				dragging = true;
				invalidate();
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (controller.clickEnabled) {
					for (int i = overlays.size() - 1; i >= 0; i--) {
						if (overlays.get(i).tap(MapView.this, e.getX(), e.getY())) {
							return true;
						}
					}
				}
				return false;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (doubleClickZooming) {
					controller.setZoom(controller.zoom + 1);
				}
				return doubleClickZooming;
			}
		});
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public GeoPoint getMapCenter() {
		return new GeoPoint(controller.center.getLatitudeE6(), controller.center.getLongitudeE6());
	}

	public void refresh() {
		invalidate();
	}

	public void setDoubleClickZooming(boolean enable) {
		doubleClickZooming = enable;
	}

	public void regMapViewListener(BMapManager manager, MKMapViewListener listener) {
		this.listener = listener;
	}

	/** Draws the view into a bitmap and hands it to the registered listener, on the main looper. */
	public void getCurrentMap() {
		main.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					Bitmap bmp = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
					draw(new Canvas(bmp));
					listener.onGetCurrentMap(bmp);
				}
			}
		});
	}

	// 地图渲染随界面暂停与恢复；这里只在 invalidate 时绘制，没有要暂停的
	public void onResume() {
		invalidate();
	}

	public void onPause() {
	}

	public void destroy() {
		overlays.clear();
		popup = null;
		listener = null;
	}

	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("mapview.lat", controller.center.getLatitudeE6());
		outState.putInt("mapview.lng", controller.center.getLongitudeE6());
		outState.putFloat("mapview.zoom", controller.zoom);
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null && savedInstanceState.containsKey("mapview.lat")) {
			controller.setCenter(new GeoPoint(savedInstanceState.getInt("mapview.lat"), savedInstanceState.getInt("mapview.lng")));
			controller.setZoom(savedInstanceState.getFloat("mapview.zoom"));
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = detector.onTouchEvent(event);
		int action = event.getActionMasked();
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && dragging) {
			dragging = false;
			moved();
		}
		return handled || super.onTouchEvent(event);
	}

	/**
	 * Paints a fixed solid ground and then the overlays in list order, with the popup last, where
	 * Baidu's MapView draws map tiles beneath its overlays; a picture from getCurrentMap therefore
	 * shows only markers on a blank ground.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(0xEE, 0xEA, 0xDF));
		for (Overlay overlay : overlays) {
			overlay.draw(canvas, this);
		}
		if (popup != null) {
			popup.draw(canvas);
		}
	}

	void moved() {
		if (listener != null) {
			listener.onMapMoveFinish();
		}
	}

	private double e6PerPixel() {
		return 360E6 / (256 * getResources().getDisplayMetrics().density * Math.pow(2, controller.zoom));
	}

	float toX(GeoPoint p) {
		return (float) (getWidth() / 2.0 + (p.getLongitudeE6() - controller.center.getLongitudeE6()) / e6PerPixel());
	}

	float toY(GeoPoint p) {
		return (float) (getHeight() / 2.0 - (p.getLatitudeE6() - controller.center.getLatitudeE6()) / e6PerPixel());
	}
}
