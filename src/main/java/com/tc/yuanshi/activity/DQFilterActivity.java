/*
 * Edits the travel date, trip length and price of the shared filter. The date values are copied
 * into fields, and the price lives in the radio group, so nothing reaches DQFilter until OK writes
 * them back. Reset clears only this screen's copies, and leaving any other way discards them.
 */
package com.tc.yuanshi.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.tc.TCStatusListener;
import com.tc.view.TCBookingDatePickerDialog;
import com.tc.yuanshi.DQActivity;
import com.tc.yuanshi.DQData;
import com.tc.yuanshi.DQData.DQFilter;
import com.tc.yuanshi.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 筛选：出行日期与价格。确定后写回DQFilter并返回RESULT_OK，返回键不保存
 */
public class DQFilterActivity extends DQActivity implements View.OnClickListener {

	private DQFilter	filter;
	private Date		startDate;
	private String		startName;
	private int			dayCount;
	private TextView	filter_date_tv;
	private RadioGroup	filter_price_group;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_filter);

		filter = DQData.getInstance().getDQFilter();
		startDate = filter.startDate;
		startName = filter.startName;
		dayCount = filter.dayCount;

		filter_date_tv = (TextView) findViewById(R.id.filter_date_tv);
		filter_price_group = (RadioGroup) findViewById(R.id.filter_price_group);
		// RadioButton的id为价格位置+1
		for (int i = 0; i < filter.prices.size(); i++) {
			RadioButton radioButton = new RadioButton(this);
			// Index 0 becomes id 1, so getCheckedRadioButtonId() - 1 maps back to the price index.
			radioButton.setId(i + 1);
			radioButton.setText(filter.prices.get(i));
			filter_price_group.addView(radioButton);
		}
		filter_price_group.check(filter.priceIndex + 1);

		findViewById(R.id.filter_date).setOnClickListener(this);
		findViewById(R.id.filter_reset).setOnClickListener(this);
		findViewById(R.id.filter_ok).setOnClickListener(this);
		refreshDate();
	}

	@Override
	protected void onInitActionBar() {
		getTCActionBar().setTitle("筛选");
		getTCActionBar().setLeftAction(R.drawable.dq_action_bar_back, -7, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.filter_date: {
			final TCBookingDatePickerDialog dialog = new TCBookingDatePickerDialog(this);
			// For example, a start 60 hours ahead is 2.5 days, which rounds to an offset of 3.
			if (startDate != null) {
				// 按四舍五入的天数定位，已过的出发日从今天开始
				dialog.setStartDayOffset(Math.max(0, (int) Math.round((startDate.getTime() - System.currentTimeMillis())
						/ (double) TCBookingDatePickerDialog.DAY_IN_MILLIS)));
				dialog.setDayCount(dayCount);
			}
			dialog.setOnOKListener(new TCStatusListener() {
				@Override
				public void onTCStatus(boolean success, Object obj) {
					// The picker's values replace only this screen's copies, and reach the filter
					// on OK.
					startDate = dialog.getStartDate();
					startName = dialog.getStartName();
					dayCount = dialog.getDayCount();
					refreshDate();
				}
			});
			dialog.show();
		}
			break;
		case R.id.filter_reset:
			startDate = null;
			startName = null;
			dayCount = 0;
			// Id 1 is the first price, index 0, which the filter treats as no limit.
			filter_price_group.check(1);
			refreshDate();
			break;
		case R.id.filter_ok:
			filter.startDate = startDate;
			filter.startName = startName;
			filter.dayCount = dayCount;
			filter.priceIndex = filter_price_group.getCheckedRadioButtonId() - 1;
			// RESULT_OK tells the calling screen that the filter fields were written.
			setResult(RESULT_OK);
			finish();
			break;
		default:
			break;
		}
	}

	private void refreshDate() {
		// Locale.US only fixes the digits; the month and day markers are literal text in the
		// pattern.
		filter_date_tv.setText(startDate == null ? "不限" : new SimpleDateFormat("M月d日", Locale.US).format(startDate)
				+ " " + startName + "出发，" + dayCount + "天");
	}

	@Override
	public void finish() {
		super.finish();
		// This runs on every finish, including OK and the back key, so every exit plays the same
		// close animation.
		overridePendingTransition(R.anim.tc_activity_downup_close_enter, R.anim.tc_activity_downup_close_exit);
	}
}
