/*
 * A FrameLayout that scrolls its first child both ways, by dragging and by flinging, within the
 * child's measured size. Children are measured without limits, so the child can be larger than the
 * view. On each scroll change, horizontalView copies the X offset and verticalView the Y offset,
 * each through its own clamping scrollTo. Flings run in a Scroller that computeScroll advances on
 * every redraw that invalidate requests.
 */
package com.qualatec.piaolala.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Scroller;

/**
 * 可横向、纵向同时滚动的视图（座位图）。滚动时，横向关联视图跟随 X 偏移，纵向关联视图跟随 Y 偏移。
 */
public class HVScrollView extends FrameLayout {

	private HVScrollView horizontalView;
	private HVScrollView verticalView;
	private Scroller scroller;
	private VelocityTracker velocityTracker;
	private float lastX, lastY;

	public HVScrollView(Context context) {
		this(context, null);
	}

	public HVScrollView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public HVScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		scroller = new Scroller(context);
	}

	/**
	 * @param horizontalView 跟随本视图 X 偏移的视图，可为 null
	 * @param verticalView 跟随本视图 Y 偏移的视图，可为 null
	 */
	public void setScrollView(HVScrollView horizontalView, HVScrollView verticalView) {
		this.horizontalView = horizontalView;
		this.verticalView = verticalView;
	}

	@Override
	protected void measureChild(View child, int parentWidthMeasureSpec, int parentHeightMeasureSpec) {
		// UNSPECIFIED lets the child take its full natural size; for example, a seat map 2000 px
		// wide inside a 480 px view is measured at 2000.
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		child.measure(unspecified, unspecified);
	}

	@Override
	protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed,
			int parentHeightMeasureSpec, int heightUsed) {
		// Margins and space already used are ignored, so the child gets the same unconstrained
		// measure.
		measureChild(child, parentWidthMeasureSpec, parentHeightMeasureSpec);
	}

	/**
	 * Example: a child 2000 px wide in a 480 px view gives 1520; a child narrower than the view
	 * gives 0.
	 */
	private int getMaxScrollX() {
		return getChildCount() == 0 ? 0 : Math.max(0, getChildAt(0).getWidth() - getWidth());
	}

	private int getMaxScrollY() {
		return getChildCount() == 0 ? 0 : Math.max(0, getChildAt(0).getHeight() - getHeight());
	}

	@Override
	public void scrollTo(int x, int y) {
		// Both axes are clamped to [0, max], so drags, flings and linked views never scroll past
		// the content.
		super.scrollTo(Math.max(0, Math.min(x, getMaxScrollX())), Math.max(0, Math.min(y, getMaxScrollY())));
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (horizontalView != null) {
			horizontalView.scrollTo(l, horizontalView.getScrollY());
		}
		if (verticalView != null) {
			verticalView.scrollTo(verticalView.getScrollX(), t);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Stops any running fling so the finger takes over.
			scroller.forceFinished(true);
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// A finger moving 30 px left makes lastX - x = 30, so the content scrolls 30 px to the
			// right.
			scrollBy((int) (lastX - event.getX()), (int) (lastY - event.getY()));
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			// Velocity is in pixels per second. It is negated below because content moves against
			// the finger.
			velocityTracker.computeCurrentVelocity(1000);
			scroller.fling(getScrollX(), getScrollY(), -(int) velocityTracker.getXVelocity(),
					-(int) velocityTracker.getYVelocity(), 0, getMaxScrollX(), 0, getMaxScrollY());
			velocityTracker.recycle();
			velocityTracker = null;
			// Triggers a redraw, which calls computeScroll and starts the fling.
			invalidate();
			break;
		}
		// Returning true keeps the MOVE and UP events of the gesture coming to this view.
		return true;
	}

	@Override
	public void computeScroll() {
		// Returns false once the fling has ended, which stops the invalidate loop.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			invalidate();
		}
	}
}
