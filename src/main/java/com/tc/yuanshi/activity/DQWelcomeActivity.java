/*
 * Shows full-screen welcome images in a swipeable pager, loaded by name from dq_welcome_img0
 * through dq_welcome_img3. Tapping the last image opens the main screen and closes this one, and
 * Back is ignored, so that tap is the only way forward.
 */
package com.tc.yuanshi.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tc.yuanshi.DQActivity;

public class DQWelcomeActivity extends DQActivity {
	private ImageView[] views;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setActivityFullScreen();
		
		// The count of four must match the drawables named with suffixes 0 to 3.
		views = new ImageView[4];
		
		for (int i=0; i<views.length; i++) {
			ImageView imageView = new ImageView(this);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setImageResource(getResources().getIdentifier("dq_welcome_img" + i, "drawable", getPackageName()));
			views[i] = imageView;
		}
		
		// Only the last page reacts to taps; earlier pages are reached by swiping.
		views[views.length-1].setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), DQMainActivity.class));
				finish();
			}
		});

        ViewPager viewPager = new ViewPager(this);
        viewPager.setBackgroundColor(Color.WHITE);
        viewPager.setAdapter(new PagerAdapter() {

            @Override
            public boolean isViewFromObject(View arg0, Object arg1) {
                return arg0 == arg1;
            }

            @Override
            public int getCount() {
                return views.length;
            }

            // Each page object is the prebuilt ImageView itself, so isViewFromObject compares
            // identity and destroyItem detaches that same view, which is re-added when the page
            // returns.
            @Override
            public Object instantiateItem(ViewGroup container, int position) {

                container.addView(views[position], new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                return views[position];
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView(views[position]);
            }
        });

        setContentView(viewPager, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}
	
	/**
	 * Empty body swallows Back.
	 */
	@Override
	public void onBackPressed() {
	}
}
