/*
 * Decides whether a parent should intercept a touch event by asking a controller. It asks first
 * for each registered child view in insertion order, stopping at the first true, and then for the
 * event alone. Without a controller nothing is intercepted.
 */
package com.tc.view;

import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class TCSelfTouchEventClass {
	
	private TCSelfTouchEventController selfTouchEventController;
	private ArrayList<View> selfTouchEventViews = new ArrayList<View>();
	
	TCSelfTouchEventClass() {}
	
	void setTCSelfTouchEventController(TCSelfTouchEventController selfTouchEventController) {
		this.selfTouchEventController = selfTouchEventController;
	}
	
	void addTCSelfTouchEventView(View view) {
		// Adding a view that is already registered is ignored, so each view is checked once per
		// event.
		if(!this.selfTouchEventViews.contains(view)) {
			this.selfTouchEventViews.add(view);
		}
	}
	
	boolean onInterceptTouchEvent(MotionEvent ev) {
		if(this.selfTouchEventController != null) {
			for(View view : this.selfTouchEventViews) {
				if(this.selfTouchEventController.isHandleTouchEvent(view, ev)) {
					return true;
				}
			}
			return this.selfTouchEventController.isHandleTouchEvent(ev);
		}
		return false;
	}
	
	public interface TCSelfTouchEventController {
		public boolean isHandleTouchEvent(View childView, MotionEvent ev);
		public boolean isHandleTouchEvent(MotionEvent ev);
	}
	
}
