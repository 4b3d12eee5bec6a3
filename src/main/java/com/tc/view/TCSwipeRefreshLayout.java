package com.tc.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class TCSwipeRefreshLayout extends SwipeRefreshLayout {
	
	private TCSelfTouchEventClass tcSelfTouchEventClass = new TCSelfTouchEventClass();
	private TCSRLCCSUListener tcSRLCCSUListener;

	public TCSwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setTCSelfTouchEventController(TCSelfTouchEventClass.TCSelfTouchEventController selfTouchEventController) {
		tcSelfTouchEventClass.setTCSelfTouchEventController(selfTouchEventController);
	}
	
	public void setTCSRLCCSUListener(TCSRLCCSUListener tcSRLCCSUListener) {
		this.tcSRLCCSUListener = tcSRLCCSUListener;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// 由子view自己处理的触摸不拦截
		if(tcSelfTouchEventClass.onInterceptTouchEvent(ev)) {
			return false;
		}
		return super.onInterceptTouchEvent(ev);
	}
	
	@Override
	public boolean canChildScrollUp() {
		if(tcSRLCCSUListener != null) {
			return tcSRLCCSUListener.canChildScrollUp();
		}
		return super.canChildScrollUp();
	}
	
	/**
	 * 由使用者判断子view能否继续上滑（如WebView是否在顶部）
	 */
	public interface TCSRLCCSUListener {
		public boolean canChildScrollUp();
	}
}
