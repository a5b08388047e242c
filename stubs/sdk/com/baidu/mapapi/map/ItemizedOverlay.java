/*
 * Stand-in for Baidu's map SDK: a layer of markers. It keeps its items, draws each with its own
 * marker (or the default one) standing on its point, and a tap on a marker calls onTap with the
 * item's index.
 */
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private Drawable defaultMarker;
	private List<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		this.defaultMarker = defaultMarker;
	}

	public void addItem(Item item) {
		items.add(item);
	}

	public void removeAll() {
		items.clear();
	}

	public Item getItem(int index) {
		return items.get(index);
	}

	protected boolean onTap(int index) {
		return true;
	}

	@Override
	void draw(Canvas canvas, MapView mapView) {
		for (Item item : items) {
			Drawable marker = item.marker != null ? item.marker : defaultMarker;
			if (marker != null) {
				Rect old = marker.copyBounds();
				marker.setBounds(bounds(mapView, item, marker));
				marker.draw(canvas);
				marker.setBounds(old);
			}
		}
	}

	@Override
	boolean tap(MapView mapView, float x, float y) {
		for (int i = items.size() - 1; i >= 0; i--) {
			Item item = items.get(i);
			Drawable marker = item.marker != null ? item.marker : defaultMarker;
			if (marker != null && bounds(mapView, item, marker).contains((int) x, (int) y)) {
				return onTap(i);
			}
		}
		return false;
	}

	private Rect bounds(MapView mapView, Item item, Drawable marker) {
		int w = marker.getIntrinsicWidth() > 0 ? marker.getIntrinsicWidth() : marker.getBounds().width();
		int h = marker.getIntrinsicHeight() > 0 ? marker.getIntrinsicHeight() : marker.getBounds().height();
		float x = mapView.toX(item.getPoint()), y = mapView.toY(item.getPoint());
		return new Rect((int) x - w / 2, (int) y - h, (int) x + w - w / 2, (int) y);
	}
}
