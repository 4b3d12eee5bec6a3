/*
 * Pull-to-refresh layout with two hooks. A touch controller can stop the layout from intercepting
 * gestures a child wants, and a listener decides whether the child can still scroll up, which
 * SwipeRefreshLayout uses to decide whether a downward pull starts a refresh.
 */
package com.tc.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class TCSwipeRefreshLayout extends SwipeRefreshLayout {
	
	private TCSelfTouchEventClass tcSelfTouchEventClass = new TCSelfTouchEventClass();
	private TCCanChildScrollUpListener canChildScrollUpListener;

	public TCSwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setTCSelfTouchEventController(TCSelfTouchEventClass.TCSelfTouchEventController selfTouchEventController) {
		tcSelfTouchEventClass.setTCSelfTouchEventController(selfTouchEventController);
	}
	
	public void setTCCanChildScrollUpListener(TCCanChildScrollUpListener canChildScrollUpListener) {
		this.canChildScrollUpListener = canChildScrollUpListener;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// 由子view自己处理的触摸不拦截
		if(tcSelfTouchEventClass.onInterceptTouchEvent(ev)) {
			// Returning false leaves the gesture with the child, so no refresh pull starts from
			// it.
			return false;
		}
		return super.onInterceptTouchEvent(ev);
	}
	
	@Override
	public boolean canChildScrollUp() {
		// With no listener set, the stock SwipeRefreshLayout check is used.
		if(canChildScrollUpListener != null) {
			return canChildScrollUpListener.canChildScrollUp();
		}
		return super.canChildScrollUp();
	}
	
	/**
	 * 由使用者判断子view能否继续上滑（如WebView是否在顶部）
	 */
	public interface TCCanChildScrollUpListener {
		public boolean canChildScrollUp();
	}
}
