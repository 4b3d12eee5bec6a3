/*
 * Pager that lets a shared touch controller veto interception, so children that handle their own
 * drags do not trigger page swipes.
 */
package com.tc.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class TCViewPager extends ViewPager {
	
	private TCSelfTouchEventClass tcSelfTouchEventClass = new TCSelfTouchEventClass();

	public TCViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setTCSelfTouchEventController(TCSelfTouchEventClass.TCSelfTouchEventController selfTouchEventController) {
		tcSelfTouchEventClass.setTCSelfTouchEventController(selfTouchEventController);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// 由子view自己处理的触摸不拦截
		if(tcSelfTouchEventClass.onInterceptTouchEvent(ev)) {
			// False keeps the event flowing to the child instead of the pager.
			return false;
		}
		return super.onInterceptTouchEvent(ev);
	}
}
