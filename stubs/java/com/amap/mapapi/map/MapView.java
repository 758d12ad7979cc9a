/*
 * Stand-in for the map SDK (renderer, location device, route/POI/geocoder services), which no
 * registry serves: only the members the app calls, nothing drawn or fetched.
 * MapView: a plain ViewGroup with no tiles. It keeps a live list of overlays (drawn in list order,
 * tapped topmost first), a centre and zoom moved by its controller, a projection, and lays out
 * children with MapView.LayoutParams at the pixel of their point (the pins' popups).
 */
package com.amap.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.amap.mapapi.core.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	static final int MIN_ZOOM = 3;
	static final int MAX_ZOOM = 19;

	int zoom = 12;
	GeoPoint center = new GeoPoint(0, 0);
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Projection projection = new Projection(this);
	private float downX, downY, lastX, lastY;
	private boolean moved;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		setClickable(true);
	}

	/** Live and mutable; may hold nulls, which are skipped. */
	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	public Projection getProjection() {
		return projection;
	}

	/** There are no zoom buttons to show. */
	public void setBuiltInZoomControls(boolean on) {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			ViewGroup.LayoutParams p = child.getLayoutParams();
			if (!(p instanceof LayoutParams) || ((LayoutParams) p).point == null) {
				child.layout(0, 0, w, h);
				continue;
			}
			LayoutParams lp = (LayoutParams) p;
			Point px = projection.toPixels(lp.point, null);
			int x = px.x + lp.x;
			int y = px.y + lp.y;
			int hg = lp.alignment & Gravity.HORIZONTAL_GRAVITY_MASK;
			int vg = lp.alignment & Gravity.VERTICAL_GRAVITY_MASK;
			if (hg == Gravity.CENTER_HORIZONTAL) {
				x -= w / 2;
			} else if (hg == Gravity.RIGHT) {
				x -= w;
			}
			if (vg == Gravity.CENTER_VERTICAL) {
				y -= h / 2;
			} else if (vg == Gravity.BOTTOM) {
				y -= h;
			}
			child.layout(x, y, x + w, y + h);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		long now = System.currentTimeMillis();
		for (Overlay o : new ArrayList<Overlay>(overlays)) {
			if (o != null) {
				o.draw(canvas, this, false, now);
			}
		}
	}

	/** A drag pans the map; a touch that does not move is a tap, offered to the overlays. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = event.getX();
			downY = lastY = event.getY();
			moved = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(event.getX() - downX) > slop || Math.abs(event.getY() - downY) > slop) {
				moved = true;
			}
			if (moved) {
				center = projection.fromPixels(getWidth() / 2 - (int) (event.getX() - lastX),
						getHeight() / 2 - (int) (event.getY() - lastY));
				lastX = event.getX();
				lastY = event.getY();
				requestLayout();
				invalidate();
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (!moved) {
				tap((int) event.getX(), (int) event.getY());
			}
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}

	private void tap(int x, int y) {
		GeoPoint p = projection.fromPixels(x, y);
		List<Overlay> copy = new ArrayList<Overlay>(overlays);
		for (int i = copy.size() - 1; i >= 0; i--) {
			Overlay o = copy.get(i);
			if (o != null && o.onTap(p, this)) {
				break;
			}
		}
		invalidate();
	}

	/** Places a child at the pixel of point, moved by (x, y) and aligned by Gravity bits. */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public GeoPoint point;
		public int x;
		public int y;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int x, int y, int alignment) {
			super(width, height);
			this.point = point;
			this.x = x;
			this.y = y;
			this.alignment = alignment;
		}
	}
}
