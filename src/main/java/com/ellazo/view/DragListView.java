/*
 * Lets the user reorder the list by pressing a row and dragging it. On a press that the
 * DragModeJudgement accepts, a snapshot of the row goes into a floating ImageView added to the
 * WindowManager, which then follows the finger up and down. Passing over another row swaps the two
 * in the adapter and moves the hidden placeholder with it, and near either edge the list scrolls.
 * Lifting or cancelling calls onDragEnd, removes the image and shows the row again.
 */
package com.ellazo.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import app.list.DragListAdapter;

public class DragListView extends ListView {
	
	/**
	 * onTouchEvent calls this on every press and at the end of every drag, so it needs to be set
	 * before the list is touched.
	 */
	public interface DragModeJudgement {
		/**
		 * listView 按下时触发这个方法
		 * 
		 * @param view
		 * @param position
		 * @param touchX
		 *            触發的X
		 * @param touchY
		 *            触發的Y
		 * @return 判断这次触发事件是否能拖动
		 */
		public boolean canDrag(View view, int position, int touchX, int touchY);

		/**
		 * 当拖拽结束时，也就是松开手时触发
		 */
		public void onDragEnd();
	}
	/**
	 * Largest scroll step in pixels, reached when the dragged row's top is at or past a list edge.
	 */
	private int scrollSpeed = 30;
	private int downX;
	private int downY;
	private int touchX;
	private int touchY;
	/**
	 * Height of the dragged row, taken in beginDrag; it is also the depth of the edge zones that
	 * trigger scrolling.
	 */
	private int itemHeight;
	/**
	 * Screen y limits for the floating image, set in beginDrag and applied through adjustY.
	 */
	private int minY;
	private int maxY;

	/**
	 * 按下点相对当前item 左上角的偏移
	 */
	private int itemOffsetX;
	private int itemOffsetY;
	/**
	 * 开始拖动的列表位置
	 */
	private int fromPosition;
	/**
	 * 最後所在的列表位置
	 */
	private int toPosition;
	/**
	 * 按下时所在的列表位置
	 */
	private int dragPosition;
	/**
	 * 当前是否处于拖动模式中
	 */
	private boolean dragging;
	/**
	 * view 距离屏幕顶部和左部边界的偏移
	 */
	private int offsetX;
	private int offsetY;
	
	
	/**
	 * These exist only from showDragView until endDrag; dragView is null outside a drag, which
	 * updateDragView and endDrag check.
	 */
	private WindowManager windowManager;
	private WindowManager.LayoutParams params;
	private ImageView dragView;
	private Bitmap dragBitmap;

	DragModeJudgement dragModeJudgement = null;

	public DragListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Clamps a screen y into [minY, maxY]; with 200 and 900, 150 becomes 200 and 950 becomes 900.
	 */
	private int adjustY(int y) {
		if (y < minY) {
			return minY;
		} else if (y > maxY) {
			return maxY;
		}
		return y;
	}

	private void showDragView() {
		windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		params = new WindowManager.LayoutParams();
		params.width = WindowManager.LayoutParams.WRAP_CONTENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		params.gravity = Gravity.TOP | Gravity.START;
		params.format = PixelFormat.TRANSLUCENT;
		// The floating image takes neither focus nor touches, so move events keep reaching this
		// list.
		params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		params.windowAnimations = 0;
		params.alpha = 0.8f;
		// Row's left edge on screen: offsetX turns list x into screen x, and subtracting
		// itemOffsetX removes where in the row the finger pressed.
		params.x = downX + offsetX - itemOffsetX;
		params.y = adjustY(downY + offsetY - itemOffsetY);
		
		dragView = new ImageView(getContext());
		dragView.setImageBitmap(dragBitmap);
		windowManager.addView(dragView, params);
	}

	/**
	 * Swaps only when both positions are within the adapter's count; on false the caller leaves
	 * its positions as they are.
	 */
	private boolean swapItems() {
		int itemCount = getAdapter().getCount();
		if (fromPosition >= 0 && fromPosition < itemCount && toPosition >= 0 && toPosition < itemCount) {
			getAdapter().swap(fromPosition, toPosition);
			return true;
		}
		return false;
	}

	/**
	 * Subtracting the first visible position turns an adapter position into a child index; rows
	 * scrolled off screen still give null.
	 */
	private View getChildAtPosition(int position) {
		if (position >= 0 && position < getAdapter().getCount()) {
			return getChildAt(position - getFirstVisiblePosition());
		}
		return null;
	}

	/**
	 * interpolate(0, -30, 0.6f) is -18.
	 */
	public static int interpolate(int a, int b, float fraction) {
		return (int)(a + fraction * (b - a));
	}

	/**
	 * Returns -1 when a equals b or value lies outside them; fractionOf(100, 0, 40) is
	 * (40-100)/(0-100) = 0.6.
	 */
	public static float fractionOf(float a, float b, float value) {
		if (a == b || value < a && value < b || value > a && value > b) return -1f;
		else return (value - a) / (b - a);
	}
	/**
	 * Multiplies the first child's height plus divider by the item count, so it assumes rows of
	 * equal height.
	 */
	private boolean isContentShorterThanView() {
		int childCount = getChildCount();
		if (childCount == 0) return true;
		
		View childView = getChildAt(0);
		int childHeight = childView.getBottom() - childView.getTop()
                + getDividerHeight();
		return childHeight * getAdapter().getCount() < getHeight();
	}

	/**
	 * Returns false without touching any state when the pressed row has no visible child.
	 */
	private boolean beginDrag() {
		View view = getChildAtPosition(dragPosition);
		if (view == null)
			return false;
		view.setDrawingCacheEnabled(true);
		dragBitmap = Bitmap.createBitmap(view.getDrawingCache());
		view.setDrawingCacheEnabled(false);

		Animation fadeAnimation = new AlphaAnimation(1f, 0.8f);
		fadeAnimation.setDuration(50);
		fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				// The row is hidden only while the drag has not left its start; once rows swap,
				// handleDragMove does the hiding.
				if (dragging && toPosition == dragPosition) {
					view.setVisibility(View.INVISIBLE);
				}
			}
			public void onAnimationStart(Animation animation) {
			}
			public void onAnimationRepeat(Animation animation) {
			}
		});
		view.startAnimation(fadeAnimation);

		// Keeps the finger's grip point within the row, so the image does not jump to the finger.
		itemOffsetX = downX - view.getLeft();
		itemOffsetY = downY - view.getTop();
		itemHeight = view.getHeight();
		minY = offsetY;
		
		// When every row fits, the image goes no lower than the last row's top; otherwise no lower
		// than one row above the list's bottom.
		if (isContentShorterThanView()) {
			View lastView = getChildAt(getAdapter().getCount() - 1);

			maxY = offsetY + lastView.getTop();
		} else {
			maxY = offsetY + getHeight() - itemHeight;
		}
		showDragView();
		
		return true;
	}

	/**
	 * Shows the row at the final position, which the drag had hidden, then frees the image and its
	 * bitmap; dragging is cleared last.
	 */
	private void endDrag() {
		View view = getChildAtPosition(toPosition);
		if (view != null) {
			view.setVisibility(View.VISIBLE);
		}
		if(dragView!=null){
			// 做一些清理画面的操作
			windowManager.removeView(dragView);
			dragView.setImageDrawable(null);
			dragBitmap.recycle();
			// 字节置为Null,让JVM垃圾回收机制回收,防止内存泄露
			dragBitmap = null;
			dragView = null;
		}
		dragging = false;
	}

	/**
	 * Only y follows the finger; x stays where showDragView put it.
	 */
	private void updateDragView() {
		if (dragView != null) {
			params.y = adjustY(touchY + offsetY - itemOffsetY);
			windowManager.updateViewLayout(dragView, params);
		}
	}

	private void handleDragMove() {
		// Points on dividers or empty space give INVALID_POSITION and keep the last target.
		int position = pointToPosition(touchX, touchY);
		if (position != INVALID_POSITION) toPosition = position;

		// After each swap the old slot is shown, the new one hidden, and fromPosition advances, so
		// rows are swapped one step at a time.
		if (toPosition != fromPosition && swapItems()) {
			View prev = getChildAtPosition(fromPosition);
			if (prev != null) {
				prev.setVisibility(View.VISIBLE);
			}

			View cur = getChildAtPosition(toPosition);
			if (cur != null) {
				cur.setVisibility(View.INVISIBLE);
			}

			fromPosition = toPosition;
		}
		final int smoothness = 100;
		// scrollT is the dragged row's top. With itemHeight 100 and scrollSpeed 30, a scrollT of
		// 40 gives fraction 0.6 and scrolls by -18; at 0 or above it scrolls by -30.
		int scrollT = touchY - itemOffsetY;
		if (scrollT < itemHeight) {
			int startY = Math.max(0, scrollT);
			float f = fractionOf(itemHeight, 0f, startY);
			smoothScrollBy(interpolate(0, -scrollSpeed, f), smoothness);

		} else if (scrollT > getHeight() - itemHeight * 2) {
			// Bottom zone mirror: with height 1000 the zone begins past 800, and a scrollT of 850
			// leaves startY 50, fraction 0.5, scrolling +15.
			int startY = Math.max(0, getHeight() - scrollT - itemHeight);
			float f = fractionOf(itemHeight, 0f, startY);
			smoothScrollBy(interpolate(0, +scrollSpeed, f), smoothness);
		}
	}
	
	/**
	 * 按全部内容的高度测量列表
	 */
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The top two bits of a MeasureSpec hold the mode, so this is the largest size that fits;
		// with AT_MOST the list takes the full height of its rows.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getAction() & MotionEvent.ACTION_MASK;
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			downX = (int) ev.getX();
			downY = (int) ev.getY();
			dragPosition = pointToPosition(downX, downY);

			// For a press outside any row, canDrag receives a null view and INVALID_POSITION.
			final boolean canDrag = dragModeJudgement.canDrag(getChildAtPosition(dragPosition), dragPosition, (int) ev.getRawX(), (int) ev.getRawY());
			if (dragPosition == INVALID_POSITION || !canDrag) {
				return super.onTouchEvent(ev);
			}
			
			dragging = true;
			// Keeps ancestors such as a scroll view from taking the move events while dragging.
			getParent().requestDisallowInterceptTouchEvent(true);
			fromPosition = toPosition = dragPosition;

			// Raw minus local coordinates give the list's offset on screen, used to place the
			// image in window coordinates.
			offsetX = (int) (ev.getRawX() - downX);
			offsetY = (int)(ev.getRawY() - downY);
			beginDrag();
			break;
		case MotionEvent.ACTION_MOVE:
			touchX = (int) ev.getX();
			touchY = (int) ev.getY();
			if (!dragging) return super.onTouchEvent(ev);
			updateDragView();
			handleDragMove();
			break;
		case MotionEvent.ACTION_UP:
		// A gesture the system cancels ends the drag as a lifted finger does.
		case MotionEvent.ACTION_CANCEL:
			if (!dragging) return super.onTouchEvent(ev);
			// onDragEnd runs before cleanup, while the adapter already holds its final order.
			dragModeJudgement.onDragEnd();
			endDrag();
			getParent().requestDisallowInterceptTouchEvent(false);
			break;
		}
		
		// An accepted press and every event of a drag are consumed rather than handed to ListView.
		return true;
	}

	public void setDragModeJudgement(DragModeJudgement d) {
		this.dragModeJudgement = d;
	}
	
	/**
	 * Height is the sum of each row's measured height plus one divider between each pair, each row
	 * being a new view from the adapter.
	 */
	public void setListViewHeightBasedOnChildren(ListAdapter listAdapter) {
		if (listAdapter == null)
			return;

		int totalHeight = 0;
		for (int i = 0; i < listAdapter.getCount(); i++) {
			View listItem = listAdapter.getView(i, null, this);
			listItem.measure(
					MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST),
					0);
			totalHeight += listItem.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = this.getLayoutParams();
		params.height = totalHeight
				+ (getDividerHeight() * (listAdapter.getCount() - 1));
		this.setLayoutParams(params);
		
	
	}
	
	@Override
	public void setAdapter(ListAdapter adapter) {
		if (adapter instanceof DragListAdapter) {
			super.setAdapter(adapter);
			setListViewHeightBasedOnChildren(adapter);
		} else {
			// swapItems and getAdapter rely on DragListAdapter, so any other adapter is rejected.
			throw new RuntimeException("请使用自带的Adapter");
		}
	}

	@Override
	public DragListAdapter getAdapter() {
		return (DragListAdapter) super.getAdapter();
	}
}
