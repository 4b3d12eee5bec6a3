/*
 * A bottom-anchored dialog for picking a start day and a number of days. The left list shows day
 * offsets 0 to maxDayOffset, counted from firstDate (the moment the dialog was created). The right
 * list shows how many days follow the start, and each row is labeled with the day after the last
 * one. Both adapters read the dialog's offset and count fields directly, so every setter and click
 * changes those fields and then refreshes the lists and the header. OK calls the listener with
 * true; the caller then reads getStartDate, getStartName and getDayCount.
 */
package com.tc.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tc.R;
import com.tc.TCApplication;
import com.tc.TCStatusListener;

import java.util.Date;

public class TCBookingDatePickerDialog extends Dialog {
	private View tc_date_picker_cancel;
	private View tc_date_picker_sure;
	
	private TextView tc_date_picker_date;
	private TextView tc_date_picker_day_count;
	
	private ListView tc_date_picker_list_date;
	private ListView tc_date_picker_list_day_count;
	
	/**
	 * The constructor sets the defaults: start offsets 0..29, the first start day today, a count
	 * of 1, and at most 6 days.
	 */
	private int maxDayOffset;
	private int startDayOffset;
	private int dayCount;
	private int maxDayCount;
	
	private Date firstDate;
	private TCStatusListener tcStatusListener;
	
	private TCBookingAdapter leftAdapter;
	private TCBookingAdapter rightAdapter;

	public static final long DAY_IN_MILLIS = 24 * 60 * 60 * 1000;
	private static final String[] DAY_IN_WEEK = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};
	private static final String[] THE_THREE_DAYS = {"今天", "明天", "后天"};
	
	public TCBookingDatePickerDialog(Context context) {
		super(context, R.style.tc_bg_dim_enable_dialog);
		View view = getLayoutInflater().inflate(R.layout.tc_booking_date_picker, null);
		setContentView(view);
		// The back key cannot dismiss the dialog. Only the cancel and OK buttons close it, and
		// only OK calls the listener.
		setCancelable(false);
		getWindow().getAttributes().gravity = Gravity.BOTTOM;
		
		// Layout params exist only after setContentView, so this line must follow it; the height
		// is half the screen.
		view.getLayoutParams().height = TCApplication.screenHeight / 2;
		
		this.tc_date_picker_cancel = view.findViewById(R.id.tc_date_picker_cancel);
		this.tc_date_picker_sure = view.findViewById(R.id.tc_date_picker_sure);
		this.tc_date_picker_date = (TextView) view.findViewById(R.id.tc_date_picker_date);
		this.tc_date_picker_day_count = (TextView) view.findViewById(R.id.tc_date_picker_day_count);
		this.tc_date_picker_list_date = (ListView) view.findViewById(R.id.tc_date_picker_list_date);
		this.tc_date_picker_list_day_count = (ListView) view.findViewById(R.id.tc_date_picker_list_day_count);
		
		this.tc_date_picker_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		this.tc_date_picker_sure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(tcStatusListener != null) {
					tcStatusListener.onTCStatus(true, null);
				}
				dismiss();
			}
		});
		
		// All offsets count from this moment, including its time of day.
		this.firstDate = new Date(System.currentTimeMillis());
	    this.maxDayOffset = 29;
		this.startDayOffset = 0;
		this.dayCount = 1;
		this.maxDayCount = 6;
		this.leftAdapter = new TCBookingAdapter(true);
		this.rightAdapter = new TCBookingAdapter(false);
		this.tc_date_picker_list_date.setAdapter(leftAdapter);
		this.tc_date_picker_list_day_count.setAdapter(rightAdapter);

		this.tc_date_picker_list_date.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				startDayOffset = position;
				// A new start day resets the count, because the length of the right list depends
				// on the start.
				dayCount = 1;
				refreshList();
			}
		});
		
		this.tc_date_picker_list_day_count.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dayCount = position + 1;
				// Only the right list depends on the count, so the left list is not redrawn.
				rightAdapter.notifyDataSetChanged();
				refreshTip();
			}
		});

		refreshList();
	}
	
	public void setMaxDayOffset(int maxDayOffset) {
		this.maxDayOffset = maxDayOffset;
		refreshList();
	}
	
	public void setStartDayOffset(int startDayOffset) {
		this.startDayOffset = startDayOffset;
		refreshList();
	}
	
	public void setStartDay(Date date) {
		// Counts whole days from local midnight of firstDate and rounds down. For example,
		// firstDate at 15:00 today and date at 09:00 tomorrow gives 33/24 = 1.375, so the offset
		// is 1.
		this.startDayOffset = (int) Math.floor((date.getTime() - new Date(firstDate.getYear(), firstDate.getMonth(), firstDate.getDate()).getTime()) / (double) DAY_IN_MILLIS);
		refreshList();
	}
	
	public void setDayCount(int dayCount) {
		this.dayCount = dayCount;
		refreshList();
	}
	
	public void setMaxDayCount(int maxDayCount) {
		this.maxDayCount = maxDayCount;
		refreshList();
	}
	
	public Date getStartDate() {
		// The result keeps firstDate's time of day rather than midnight.
		return new Date(firstDate.getTime() + DAY_IN_MILLIS * startDayOffset);
	}
	
	public String getStartName() {
		// Offsets 0 to 2 use the three fixed near-day labels. Later days use the weekday name,
		// indexed by getDay, where 0 is Sunday to match the array order.
		return this.startDayOffset < 3 ? THE_THREE_DAYS[startDayOffset] : DAY_IN_WEEK[getStartDate().getDay()];
	}
	
	public int getDayCount() {
		return this.dayCount;
	}
	
	public void setOnOKListener(TCStatusListener tcStatusListener) {
		this.tcStatusListener = tcStatusListener;
	}
	
	private void refreshList() {
		// Scrolls each list to its selection and redraws both, since the highlight and the length
		// of the right list depend on these fields.
		this.tc_date_picker_list_date.smoothScrollToPosition(startDayOffset);
		leftAdapter.notifyDataSetChanged();
		
		this.tc_date_picker_list_day_count.smoothScrollToPosition(dayCount - 1);
		rightAdapter.notifyDataSetChanged();
		
		refreshTip();
	}
	
	private void refreshTip() {
		Date date = new Date(firstDate.getTime() + DAY_IN_MILLIS * startDayOffset);

		// Date months are 0-based, hence the +1; the resource string is rendered as HTML.
		tc_date_picker_date.setText(Html.fromHtml(getContext().getResources().getString(R.string.tc_booking_date_pick_m_d, date.getMonth() + 1, date.getDate())));
		tc_date_picker_day_count.setText(String.valueOf(dayCount));
	}
	
	private class TCBookingAdapter extends BaseAdapter {
		
		private final int LEFT_BG_COLOR = Color.parseColor("#EDEDED");
		private final int RIGHT_BG_COLOR = Color.parseColor("#D9D9D9");
		private final int TEXT_COLOR = Color.parseColor("#898989");
		
		/**
		 * True for the start-day list, false for the day-count list.
		 */
		boolean isLeftOrRight;
		
		public TCBookingAdapter(boolean isLeftOrRight) {
			this.isLeftOrRight = isLeftOrRight;
		}

		@Override
		public int getCount() {
			int count = 0;
			if(this.isLeftOrRight) {
				count = maxDayOffset + 1;
			} else {
				// Counts the days left after the start, capped at maxDayCount and raised to 1 when
				// zero. With maxDayOffset 29: start 10 gives 19, capped to 6; start 27 gives 2;
				// start 29 gives 0, shown as 1.
				count = maxDayOffset - startDayOffset;
				if(count < maxDayCount) {
					if(count == 0) {
						count = 1;
					}
				} else {
					count = maxDayCount;
				}
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			// There are no item objects; the click handlers use the position directly.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so both branches below set colors to overwrite the old state of a
			// reused row.
			if(convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.tc_booking_date_picker_list_item, null);
			}
			
			TextView textView = (TextView) convertView.findViewById(R.id.tc_date_picker_list_item_text);
			
			if(this.isLeftOrRight) {
				Date date = new Date(firstDate.getTime() + DAY_IN_MILLIS * position);
				String dateName = getContext().getString(R.string.tc_booking_date_pick_m_d, date.getMonth() + 1, date.getDate());
				if(position < 3) {
					dateName += "  " + THE_THREE_DAYS[position];
				} else {
					dateName += "  " + DAY_IN_WEEK[date.getDay()];
				}
				textView.setText(Html.fromHtml(dateName));
				
				if(position == startDayOffset) {
					textView.setTextColor(Color.BLACK);
					convertView.setBackgroundColor(Color.TRANSPARENT);
				} else {
					textView.setTextColor(TEXT_COLOR);
					convertView.setBackgroundColor(LEFT_BG_COLOR);
				}
			} else {
				// Row p stands for a count of p+1 days, so it shows the date p+1 days after the
				// start. For example, start 2 and row 0 show the day at offset 3, labeled 1.
				Date date = new Date(firstDate.getTime() + DAY_IN_MILLIS * (startDayOffset + position + 1));
				String dateName = getContext().getString(R.string.tc_booking_date_pick_d_n, date.getDate(), position + 1);
				textView.setText(Html.fromHtml(dateName));
				textView.setTextColor(Color.BLACK);
				
				// The row for the chosen count gets the darker background.
				if(position == dayCount - 1) {
					convertView.setBackgroundColor(RIGHT_BG_COLOR);
				} else {
					convertView.setBackgroundColor(Color.TRANSPARENT);
				}
			}
			
			return convertView;
		}
	}
}
