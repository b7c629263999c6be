/*
 * Extends Gallery so that the selected PhotoImageView can be zoomed and panned, and swipes only
 * change photos when the image fits the screen or is at its edge. A touch listener scales the
 * image from the distance between two fingers. onTouchEvent then passes each event to a
 * GestureDetector, which handles single and double taps, and on release pulls the image back to
 * the top or bottom edge. onScroll chooses between moving the image and scrolling the Gallery, and
 * onFling turns a swipe into a single step of the selection. Each handler reads getSelectedView()
 * again into the shared imageView field, and checks size against the static screen size in
 * PhotoGalleryActivity.
 */
package com.melrolia.safebox.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

import com.melrolia.safebox.activity.PhotoGalleryActivity;
import com.melrolia.safebox.util.LogUtils;

public class PhotoGallery extends Gallery {

	private static final String TAG = "PhotoGallery";
	
	private PhotoImageView imageView;
	private GestureDetector mGestureDetector;
	private int mPosition;
	public PhotoGallery(Context context) {
		super(context);
		mGestureDetector = new GestureDetector(context, new MyGestureListener());
	}

	public PhotoGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mGestureDetector = new GestureDetector(context, new MyGestureListener());
	}

	public PhotoGallery(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The pinch listener is set up only in this constructor.
		mGestureDetector = new GestureDetector(context, new MyGestureListener());
		setOnTouchListener(new OnTouchListener() {
			
			// Zero means the start distance between the two fingers is not yet known;
			// originalScale holds the image scale at finger-down.
			float baseValue;
			float originalScale;
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				View view = getSelectedView();
				if (view instanceof PhotoImageView) {
					LogUtils.logD(TAG,"yoyo-onTouch-Action = "+event.getAction());
					imageView = (PhotoImageView) view;
					if(event.getAction() == MotionEvent.ACTION_DOWN){
						baseValue = 0;
						originalScale = imageView.getScale();
					}
					if (event.getAction() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 2) {
						float x = event.getX(0) - event.getX(1);
						float y = event.getY(0) - event.getY(1);
						float value = (float) Math.sqrt(x * x + y * y);// 计算两点的距离
						// 计算的起始点
						if (baseValue == 0) {
							baseValue = value;
						} else {
							float scale = value / baseValue;// 当前两点间的距离除以手指落下时两点间的距离就是需要缩放的比例。
							// x + getX(1) and y + getY(1) equal the first finger's position, so
							// the zoom is centered there; for example, fingers 100 apart at first
							// and 150 now from scale 1 give zoomTo(1.5, ...).
							imageView.zoomTo(originalScale*scale, x+event.getX(1),y+event.getY(1));
						}
					}
				}
				// Returning false lets the same event reach onTouchEvent, so the gesture detector
				// and Gallery scrolling still see it.
				return false;
			}
		});
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Any exception thrown during Gallery layout is caught and dropped, so that layout pass is
		// skipped.
		try {
			super.onLayout(changed, l, t, r, b);
		} catch (Exception e) {
		}
		
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector is fed before the switch, so taps are recognized for every action, not only
		// ACTION_UP.
		mGestureDetector.onTouchEvent(event);
		switch(event.getAction()){
		case MotionEvent.ACTION_UP:
			LogUtils.logD(TAG,"yoyo-onTouchEvent-UP Count"+event.getPointerCount());
			View view = getSelectedView();
			if (view instanceof PhotoImageView) {
				imageView = (PhotoImageView) view;
				float scalePx_x = imageView.getScale() * imageView.getImageWidth();
				float scalePx_y = imageView.getScale() * imageView.getImageHeight();
				if ((int) scalePx_x <= PhotoGalleryActivity.screenWidth && (int) scalePx_y <= PhotoGalleryActivity.screenHeight) {

				} else {
					float[] v = new float[9];
					Matrix m = imageView.getImageMatrix();
					m.getValues(v);
					// MTRANS_Y is the image's vertical offset in the view, so top > 0 means a gap
					// above the image and bottom < screenHeight means a gap below it.
					float top = v[Matrix.MTRANS_Y];
					float bottom = top + scalePx_y;
					
					if(top >0){
						imageView.postTranslateDur(-top, 200);
					}
					if(bottom < PhotoGalleryActivity.screenHeight){
						// For example, with screenHeight 800 and bottom 750 the image moves down
						// by 50; if both gaps exist, both moves are posted.
						imageView.postTranslateDur(PhotoGalleryActivity.screenHeight - bottom, 200);
					}
				}
			}
			break;
		}
		// Gallery still gets the release so it can finish its own scroll handling.
		return super.onTouchEvent(event);
	}

	private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			LogUtils.logD(TAG,"yoyo-onSingleTapUp");
			OnActionBarStateListener.OnActionBarStateChange();

			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			LogUtils.logD(TAG,"yoyo-onDoubleTap");
			
			
			View view = getSelectedView();
			if (view instanceof PhotoImageView) {
				imageView = (PhotoImageView)view;
				// Above the scale rate it goes back to that rate; otherwise it zooms to 1, both
				// times centered on the screen.
				if (imageView.getScale() > imageView.getScaleRate()) {
					imageView.zoomTo(imageView.getScaleRate(), PhotoGalleryActivity.screenWidth / 2, PhotoGalleryActivity.screenHeight / 2, 200);

				} else {
					imageView.zoomTo(1f, PhotoGalleryActivity.screenWidth / 2, PhotoGalleryActivity.screenHeight / 2, 200);
				}

			}
			return true;
		}

	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// One key press moves the selection by one item, so a fling never jumps several photos; a
		// finger moving right maps to DPAD_LEFT.
		int keyCode;
		if (isScrollingLeft(e1, e2)) {
			keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
		} else {
			keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
		}
		// 调用父类，即Gallery的onKeyDown方法来切换图片
		onKeyDown(keyCode, null);
		return false;
	}

	/**
	 * 判断当前是向左还是向右滑动
	 */
	private boolean isScrollingLeft(MotionEvent e1, MotionEvent e2) {
		// Equal X positions count as not left, so they map to DPAD_RIGHT.
		return e2.getX() > e1.getX();
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		 View view = getSelectedView();
		if (view instanceof PhotoImageView) {
			LogUtils.logD(TAG,"yoyo-onScroll");
			imageView = (PhotoImageView)view;

			float[] v = new float[9];
			Matrix m = imageView.getImageMatrix();
			m.getValues(v);

			float scalePx_x = imageView.getScale() * imageView.getImageWidth();
			float scalePx_y = imageView.getScale() * imageView.getImageHeight();
			if ((int) scalePx_x <= PhotoGalleryActivity.screenWidth && (int) scalePx_y <= PhotoGalleryActivity.screenHeight) {
				LogUtils.logD(TAG,"yoyoyoyo-onScroll-1");
				// 滑动屏幕切换图片
				super.onScroll(e1, e2, distanceX, distanceY);
			} else {
				// The image is larger than the screen here, so a horizontal drag pans it until one
				// edge is reached, and only then is the Gallery scrolled.
				float left = v[Matrix.MTRANS_X];
				float right = left + scalePx_x;

				Rect r = new Rect();
				imageView.getGlobalVisibleRect(r);

				if (distanceX > 0) {// 手指向左移动
					LogUtils.logD(TAG,"yoyo-onScroll-2");
					if (r.left > 0) {// 说明图片已到达左边边界
						super.onScroll(e1, e2, distanceX, distanceY);
					} else if (right <= PhotoGalleryActivity.screenWidth) {// 图片右边已在屏幕内，交给Gallery进行滑动
						super.onScroll(e1, e2, distanceX, distanceY);
					} else {// 单张图片的移动
						LogUtils.logD(TAG,"yoyo-onScroll-2-1");
						// Moving by the negated distance makes the image follow the finger, both
						// across and up or down.
						imageView.postTranslate(-distanceX, -distanceY);
					}

				} else if (distanceX < 0) {// 手指向右移动
					LogUtils.logD(TAG,"yoyo-onScroll-3");
					if (r.right == 0) {// 说明图片已到达右边边界
						super.onScroll(e1, e2, distanceX, distanceY);
					} else if (left >= 0) {
						super.onScroll(e1, e2, distanceX, distanceY);
					} else {// 单张图片的移动
						LogUtils.logD(TAG,"yoyo-onScroll-3-1");
						imageView.postTranslate(-distanceX, -distanceY);
					}
				}
			}
		}else{
			super.onScroll(e1, e2, distanceX, distanceY);
		}

		return false;
	}

	/**
	 * onSingleTapUp calls this without a null check, so it must be set before the first single
	 * tap.
	 */
	private ActionBarStateListener OnActionBarStateListener;
	public void setOnActionBarStateListener(ActionBarStateListener actionbarStateListener){
		this.OnActionBarStateListener = actionbarStateListener;
	}
	
	public interface ActionBarStateListener{
		public void OnActionBarStateChange();
	}
}
