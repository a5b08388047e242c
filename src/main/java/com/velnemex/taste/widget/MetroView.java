/*
 * Shows a metro map image with station markers that the user can pan by dragging, zoom with two
 * fingers or by dragging a frame point, and tap to select a station. init loads the map bitmap and
 * station database, scales each station's map coordinates to bitmap pixels, and builds flat point
 * arrays. One shared matrix maps the frame points, the bitmap bounds and the station points to
 * screen space, and setMatrix refreshes all of them after each change. dispatchTouchEvent
 * classifies each event through getOperationType, applies translate or scale and redraws.
 * Coordinates (message 0) and selected stations (message 1) go to the activity's handler, so
 * setContext must run before touches arrive.
 */
package com.velnemex.taste.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Message;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.velnemex.taste.MetroActivity;
import com.velnemex.taste.R;
import com.velnemex.taste.common.Constants;
import com.velnemex.taste.db.MetroUtil;
import com.velnemex.taste.entity.Line;
import com.velnemex.taste.entity.Metro;
import com.velnemex.taste.entity.Station;
import com.velnemex.taste.util.BitMapUtil;
import com.velnemex.taste.util.PreferencesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MetroView extends View {

	private MetroActivity activity;

	private int screenWidth;

	private int screenHeight;

	/**
	 * Stations grouped by line, keyed from 1 in the order findLines returned the lines.
	 */
	private Map<Integer, List<Station>> lineMap;

	/**
	 * Index k here is also the pair at 2k in the station point arrays and key k in stationMap.
	 */
	private List<Station> list;

	private Paint paint, paintRect, paintFrame;

	private Bitmap mainBmp, controlBmp, stationBmp, okBmp;

	private int mainBmpWidth, mainBmpHeight, controlBmpWidth, controlBmpHeight;

	/**
	 * srcPs holds eight frame points (x,y pairs, clockwise from top-left), and stationSrcPs holds one
	 * x,y pair per station in list order. The dst arrays hold the same points after the current
	 * matrix.
	 */
	private float[] srcPs, dstPs, stationSrcPs, stationDstPs;

	private RectF srcRect, dstRect, stationSrcRect, stationDstRect;

	/**
	 * Single bitmap-to-screen transform; every operation post-concatenates onto it.
	 */
	private Matrix matrix;
	/**
	 * Snapshot taken when a pinch starts; each pinch move restarts from it, so scaleValue is the
	 * total factor since the pinch began rather than compounding per event.
	 */
	private Matrix saveMatix = new Matrix();

	private float downX, downY, upX, upY;

	private float deltaX = 0;

	private float deltaY = 0;

	private float scaleValue = 1;

	/**
	 * Finger spacing at pointer-down; the pinch factor is the current spacing divided by this.
	 */
	private float dist = 1;

	private float minScale;

	/**
	 * Scale pivot: the two-finger midpoint for a pinch, or the frame point opposite the dragged
	 * one.
	 */
	private Point symmetricPoint = new Point();

	/**
	 * zoom holds from a pointer-down spacing over 10px until pointer-up; isOnPic marks a freshly
	 * computed pinch scale and is consumed once by dispatchTouchEvent.
	 */
	private boolean zoom = false;
	private boolean isOnPic = false;

	private boolean isControl = false;

	/**
	 * Release within this many pixels of the down point counts as a tap.
	 */
	private float moveDis = 10;

	/**
	 * translate advances prePivot by pointer movement and diffs it against lastPivot to get a
	 * per-event delta.
	 */
	private Point prePivot, lastPivot;

	private Point lastPoint;

	private Map<Integer, Station> stationMap;

	private Context context;

	/**
	 * Codes returned by getOperationType; setMatrix and dispatchTouchEvent act on them.
	 */
	private static final int OPER_DEFAULT = -1;

	private static final int OPER_TRANSLATE = 0;

	private static final int OPER_SCALE = 1;

	private static final int OPER_ROTATE = 2;

	private static final int OPER_SELECTED = 3;

	private int lastOper = OPER_DEFAULT;

	private static final int CTR_NONE = -1;

	/**
	 * Hit codes 0–7 are the eight frame points; the station at list index k is encoded as k + 8.
	 */
	private static final int CTR_MID_MID = 8;

	private int current_ctr = CTR_NONE;

	public MetroView(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public MetroView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	public void setContext(MetroActivity activity) {
		this.activity = activity;
	}

	/**
	 * translate measures from lastPoint, still (0,0) before any touch, so this shifts by exactly
	 * half the screen only when called before touches.
	 */
	public void setScreenSize(int screenWidth, int screenHeight) {
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		translate(screenWidth / 2, screenHeight / 2);
	}

	/**
	 * Must follow setScreenSize. Only shrinks: a 4000x2000 map on a 1920px-high screen gives 0.96,
	 * applied about the origin. The mapped point arrays stay stale until the next setMatrix.
	 */
	public void setMinZoom() {
		if (mainBmp.getWidth() > mainBmp.getHeight()) {// 横向长图
			minScale = (float) this.screenHeight / mainBmp.getHeight();
		} else {// 纵向
			minScale = (float) this.screenWidth / mainBmp.getWidth();
		}
		if (minScale < 1.0) {
			matrix.postScale(minScale, minScale);
		}
	}

	/**
	 * Fields are nulled, so a repeat call does nothing; onDraw checks mainBmp before drawing it.
	 */
	public void recycleBitmap() {
		if (mainBmp != null && !mainBmp.isRecycled()) {
			mainBmp.recycle();
			mainBmp = null;
		}
		if (controlBmp != null && !controlBmp.isRecycled()) {
			controlBmp.recycle();
			controlBmp = null;
		}
		if (okBmp != null && !okBmp.isRecycled()) {
			okBmp.recycle();
			okBmp = null;
		}
		if (stationBmp != null && !stationBmp.isRecycled()) {
			stationBmp.recycle();
			stationBmp = null;
		}
		System.gc();
	}

	/**
	 * 初始化图片矩阵
	 */
	private void init() {
		// The map image and the station database sit in one directory chosen by the saved version
		// and city.
		int cityId = PreferencesUtil.getInstance(context).getPref().getInt("cityId", -1);
		String metroVersion = PreferencesUtil.getInstance(context).getPref().getString("metroVersion", null);
		String metroImgPath = Constants.METROPATH + metroVersion + "/" + cityId + "/" + "metro.jpg";
		mainBmp = BitmapFactory.decodeFile(metroImgPath, BitMapUtil.getOptions());
		controlBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.control);
		okBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.map_ok);

		Matrix m = new Matrix();
		// Station marker is the ok image at half size.
		m.postScale(0.5f, 0.5f);
		stationBmp = Bitmap.createBitmap(okBmp, 0, 0, okBmp.getWidth(), okBmp.getHeight(), m, true);

		mainBmpWidth = mainBmp.getWidth();
		mainBmpHeight = mainBmp.getHeight();

		controlBmpWidth = controlBmp.getWidth();
		controlBmpHeight = controlBmp.getHeight();

		// Opposite points are four apart in this ring (i and i+4), which scale relies on.
		srcPs = new float[] { 0, 0, mainBmpWidth / 2, 0, mainBmpWidth, 0, mainBmpWidth, mainBmpHeight / 2,
				mainBmpWidth, mainBmpHeight, mainBmpWidth / 2, mainBmpHeight, 0, mainBmpHeight, 0, mainBmpHeight / 2 };
		lineMap = new HashMap<Integer, List<Station>>();
		MetroUtil util = new MetroUtil(context, Constants.METROPATH + metroVersion + "/" + cityId + "/" + "metro.sqlite");

		Metro metro = util.findMetro();
		List<Line> lineList = util.findLines();
		int lineSize = lineList.size();
		for (int i = 0; i < lineSize; i++) {
			List<Station> stationList = util.findStationsByLineId(lineList.get(i).getLineId());
			List<Station> tempList = new ArrayList<Station>();
			for (int j = 0; j < stationList.size(); j++) {
				Station station = stationList.get(j);
				// Maps database dots into bitmap pixels: dotX 500 on a 1000-wide map with a
				// 2048-wide bitmap gives x 1024.
				station.setX((float) mainBmpWidth * station.getDotX() / metro.getMapWidth());
				station.setY((float) mainBmpHeight * station.getDotY() / metro.getMapHeight());
				station.setLineIndex(i);
				station.setStationIndex(j);
				tempList.add(station);
			}
			lineMap.put(i + 1, tempList);
		}

		// Clone only to size the destination array for mapPoints.
		dstPs = srcPs.clone();
		srcRect = new RectF(0, 0, mainBmpWidth, mainBmpHeight);
		dstRect = new RectF();
		matrix = new Matrix();
		prePivot = new Point(mainBmpWidth / 2, mainBmpHeight / 2);
		lastPivot = new Point(mainBmpWidth / 2, mainBmpHeight / 2);
		lastPoint = new Point(0, 0);

		paint = new Paint();
		paintRect = new Paint();
		paintRect.setColor(Color.RED);
		paintRect.setAlpha(100);
		paintRect.setAntiAlias(true);
		paintFrame = new Paint();
		paintFrame.setColor(Color.TRANSPARENT);
		paintFrame.setAntiAlias(true);
		paintFrame.setStrokeWidth(2);
		// Matrix is identity here; station arrays are still null, so only frame points and bounds
		// are mapped.
		setMatrix(OPER_DEFAULT);

		// The screen sizes are still 0 here, so this moves the map's centre to the view's corner;
		// setScreenSize then moves it on by half the screen.
		int x = (int) ((mainBmpWidth - screenWidth) * -0.5);
		int y = (int) ((mainBmpHeight - screenHeight) * -0.5);
		translate(x, y);
		setStationPoint();
	}

	/**
	 * Clears every marker so only the next selected station shows one; relies on stationMap keys
	 * being 0..size-1.
	 */
	private void resetData() {
		if (stationMap != null) {
			for (int i = 0; i < stationMap.size(); i++) {
				Station station = stationMap.get(i);
				station.setBmp(null);
				station.setSelected(false);
				stationMap.put(i, station);
			}
		}
	}

	/**
	 * 获取地铁站这些点信息
	 */
	private void setStationPoint() {
		// The flat station order comes from HashMap key iteration. Indexes into list, stationSrcPs and
		// stationMap all rely on this one pass.
		list = new ArrayList<Station>();
		Set<Integer> lineIds = lineMap.keySet();
		for (Integer lineId : lineIds) {
			list.addAll(lineMap.get(lineId));
		}

		stationSrcRect = new RectF(0, 0, mainBmpWidth, mainBmpHeight);
		stationDstRect = new RectF();

		stationSrcPs = new float[list.size() * 2];
		int i = 0;
		int j = 0;
		stationMap = new HashMap<Integer, Station>();
		for (Station s : list) {
			stationSrcPs[i] = s.getX();
			stationSrcPs[i+1] = s.getY();
			stationMap.put(j, s);
			j++;
			i += 2;
		}
		stationDstPs = stationSrcPs.clone();
		// Maps the new station points through the matrix, which already carries the init
		// translation.
		setMatrix(OPER_DEFAULT);
		invalidate();
	}

	/**
	 * Applies at most one post-operation, then remaps frame points, bounds and stations; default
	 * and rotate only remap.
	 */
	private void setMatrix(int operationType) {
		switch (operationType) {
		case OPER_TRANSLATE:
			matrix.postTranslate(deltaX, deltaY);
			break;
		case OPER_SCALE:
			matrix.postScale(scaleValue, scaleValue, symmetricPoint.x, symmetricPoint.y);
			break;
		case OPER_ROTATE:
			break;
		}
		matrix.mapPoints(dstPs, srcPs);
		matrix.mapRect(dstRect, srcRect);
		// 站点
		if (stationDstPs != null) {
			matrix.mapPoints(stationDstPs, stationSrcPs);
			matrix.mapRect(stationDstRect, stationSrcRect);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		final int evX = (int) event.getX();// 获取当前x坐标
		final int evY = (int) event.getY();// 获取当前y坐标
		// Every event posts its coordinates as message 0.
		activity.handler.obtainMessage(0, "x:" + evX + "\ty:" + evY).sendToTarget();
		// 通过toch事件获取操作类型
		final int operType = getOperationType(event);
		switch (operType) {
		case OPER_TRANSLATE:
			translate(evX, evY);
			break;
		case OPER_SELECTED:
			break;
		case OPER_SCALE:
			// getOperationType already reset the matrix to the pinch snapshot, so this applies the
			// whole pinch factor once.
			if (zoom) {
				if (isOnPic) {
					setMatrix(OPER_SCALE);
					isOnPic = false;
				}
			}
			if (isControl) {
				scale(event);
				isControl = false;
			}
			break;
		case OPER_ROTATE:
			break;
		default:
			break;
		}
		// lastPoint feeds the next translate delta; lastOper drives move classification.
		lastPoint.x = evX;
		lastPoint.y = evY;
		lastOper = operType;
		invalidate();
		// Returning true keeps the rest of the gesture coming to this view.
		return true;
	}

	/**
	 * 判断TouchEvent事件类型
	 */
	private int getOperationType(final MotionEvent event) {
		final int evX = (int) event.getX();// 获取当前x坐标
		final int evY = (int) event.getY();// 获取当前y坐标
		// Starting from lastOper lets a pan continue: after the first move turns OPER_SELECTED
		// into OPER_TRANSLATE, later moves fall through unchanged.
		int curOper = lastOper;
		// Masking strips the pointer index so secondary pointer down/up match.
		final int action = event.getAction() & MotionEvent.ACTION_MASK;
		switch (action) {
		case MotionEvent.ACTION_DOWN:// 按下事件
			current_ctr = isOnCP(evX, evY);
			Log.d("current_ctr", "current_ctr is " + current_ctr);
			if (current_ctr != CTR_NONE || isOnPic(evX, evY)) {
				curOper = OPER_SELECTED;
				downX = evX;
				downY = evY;
			}
			break;
		case MotionEvent.ACTION_MOVE:// 移动事件
			// A drag starting on a frame point scales; one starting on a station yields
			// OPER_ROTATE, which changes nothing, so the map does not pan.
			if (current_ctr > CTR_NONE && current_ctr < CTR_MID_MID) {
				curOper = OPER_SCALE;
				isControl = true;
			} else if (current_ctr >= CTR_MID_MID) {
				curOper = OPER_ROTATE;
			} else if (lastOper == OPER_SELECTED) {
				curOper = OPER_TRANSLATE;
			} else {// 缩放
				// Pinch needs both fingers inside the mapped bounds; spacing 200 at pointer-down
				// and 300 now gives scaleValue 1.5 about the midpoint. Spacing of 10px or less
				// keeps the previous factor.
				if (zoom) {
					float x1 = event.getX(0);
					float x2 = event.getX(1);
					float y1 = event.getY(0);
					float y2 = event.getY(1);
					if (isOnPic((int) x1, (int) y1) && isOnPic((int) x2, (int) y2)) {
						matrix.set(saveMatix);
						float x = event.getX(0) + event.getX(1);
						float y = event.getY(0) + event.getY(1);
						symmetricPoint.set((int) x / 2, (int) y / 2);
						float newDist = spacing(event);
						if (newDist > 10) {
							scaleValue = newDist / dist;
							Log.d("scaleValue", scaleValue + "");
						}
						isOnPic = true;
					}
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			upX = evX;
			upY = evY;
			float dis = getDistanceOfTwoPoints(downX, downY, upX, upY);
			Log.d("dis", dis + "");
			// A tap on a station: code 11 selects list index 3, sets its marker and sends it as
			// message 1.
			if (dis < moveDis && current_ctr >= CTR_MID_MID) {
				// 站点
				resetData();
				current_ctr -= CTR_MID_MID;
				Station s = list.get(current_ctr);
				s.setBmp(stationBmp);
				s.setSelected(true);
				Message msg = new Message();
				msg.obj = s;
				msg.what = 1;
				stationMap.put(current_ctr, s);
				activity.handler.sendMessage(msg);
			}
			curOper = OPER_DEFAULT;
			break;
		// Ends the pinch; the remaining finger then yields OPER_DEFAULT, with no panning until a
		// new down.
		case MotionEvent.ACTION_POINTER_UP:
			zoom = false;
			curOper = OPER_DEFAULT;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			dist = spacing(event);
			Log.d("dist", dist + "");
			if (spacing(event) > 10f) {
				saveMatix.set(matrix);
				zoom = true;
				curOper = OPER_SCALE;
			}
			break;
		default:
			break;
		}
		Log.d("curOper", "curOper is " + curOper);
		return curOper;
	}

	/**
	 * 是否在小控制点上
	 */
	private int isOnCP(int evx, int evy) {
		int res = 0;
		Rect rect = new Rect(evx - controlBmpWidth / 2, evy - controlBmpHeight / 2, evx + controlBmpWidth / 2, evy
				+ controlBmpHeight / 2);
		for (int i = 0; i < dstPs.length; i += 2) {
			if (rect.contains((int) dstPs[i], (int) dstPs[i + 1])) {
				return res;
			}
			res++;
		}
		// 站点
		res = 0;
		for (int i = 0; i < stationDstPs.length; i += 2) {
			if (rect.contains((int) stationDstPs[i], (int) stationDstPs[i + 1])) {
				return (res + CTR_MID_MID);
			}
			res++;
		}

		if (list != null) {
			for (int i = 0; i < stationDstPs.length; i += 2) {
				if (rect.contains((int) stationDstPs[i], (int) stationDstPs[i + 1])) {
					return (res + CTR_MID_MID);
				}
				res++;
			}
		}
		return CTR_NONE;
	}

	/**
	 * With no rotation applied, the mapped bounds match the drawn bitmap.
	 */
	private boolean isOnPic(int x, int y) {
		return dstRect.contains(x, y);
	}

	// 两指间距离
	private float spacing(MotionEvent ev) {
		float x = ev.getX(0) - ev.getX(1);
		float y = ev.getY(0) - ev.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	/**
	 * 平移操作
	 */
	private void translate(final int evx, final int evy) {
		prePivot.x += evx - lastPoint.x;
		prePivot.y += evy - lastPoint.y;
		deltaX = prePivot.x - lastPivot.x;
		deltaY = prePivot.y - lastPivot.y;
		lastPivot.x = prePivot.x;
		lastPivot.y = prePivot.y;
		setMatrix(OPER_TRANSLATE);
	}

	/**
	 * scale操作
	 */
	private void scale(MotionEvent event) {
		final int pointIndex = current_ctr * 2;
		float px = dstPs[pointIndex];
		float py = dstPs[pointIndex + 1];
		float evx = event.getX();
		float evy = event.getY();
		float oppositeX = 0, oppositeY = 0;

		if (current_ctr < 4 && current_ctr >= 0) {
			oppositeX = dstPs[pointIndex + 8];
			oppositeY = dstPs[pointIndex + 9];
		} else if (current_ctr >= 4) {
			oppositeX = dstPs[pointIndex - 8];
			oppositeY = dstPs[pointIndex - 7];
		}

		final float pointDist = getDistanceOfTwoPoints(px, py, oppositeX, oppositeY);
		final float touchDist = getDistanceOfTwoPoints(evx, evy, oppositeX, oppositeY);
		scaleValue = touchDist / pointDist;
		symmetricPoint.x = (int) oppositeX;
		symmetricPoint.y = (int) oppositeY;
		Log.d("scaleValue", "scaleValue is " + scaleValue);
		setMatrix(OPER_SCALE);
	}

	/**
	 * 计算两点的距离
	 */
	private float getDistanceOfTwoPoints(Point p1, Point p2) {
		return (float) Math.sqrt((p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y) * (p1.y - p2.y));
	}

	private float getDistanceOfTwoPoints(float x1, float y1, float x2, float y2) {
		return (float) Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (mainBmp != null && !mainBmp.isRecycled()) {
			canvas.drawBitmap(mainBmp, matrix, paint);
		}
		drawFrame(canvas);
		drawControlPoints(canvas);
	}

	private void drawBackground(Canvas canvas) {
		canvas.drawRect(dstRect, paintRect);
	}

	/**
	 * Joins the corners (pairs 0, 2, 4, 6) with the transparent frame paint.
	 */
	private void drawFrame(Canvas canvas) {
		canvas.drawLine(dstPs[0], dstPs[1], dstPs[4], dstPs[5], paintFrame);
		canvas.drawLine(dstPs[4], dstPs[5], dstPs[8], dstPs[9], paintFrame);
		canvas.drawLine(dstPs[8], dstPs[9], dstPs[12], dstPs[13], paintFrame);
		canvas.drawLine(dstPs[0], dstPs[1], dstPs[12], dstPs[13], paintFrame);
	}

	private void drawControlPoints(Canvas canvas) {
		for (int i = 0; i < dstPs.length; i += 2) {
			if (i < 16) {
				Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.limpid);
				canvas.drawBitmap(bmp, dstPs[i] - bmp.getWidth() / 2, dstPs[i + 1] - bmp.getHeight() / 2, paint);
			}
		}
		// 站点
		if (list != null && list.size() > 0) {
			int j = 0;
			for (int i = 0; i < stationDstPs.length; i += 2) {
				// j walks the station index alongside pair offset i; only stations with a marker
				// bitmap, the selected one, are drawn, centred using stationBmp's size.
				Bitmap markerBmp = stationMap.get(j).getBmp();
				
				if (null != markerBmp) {
					float x = stationDstPs[i]- stationBmp.getWidth()/2;
					float y = stationDstPs[i+1]-stationBmp.getHeight()/2;
					Log.d("x", x + "");
					Log.d("y", y + "");
					canvas.drawBitmap(markerBmp, x, y, paint);
				}
				j++;
			}
		}
	}
}
