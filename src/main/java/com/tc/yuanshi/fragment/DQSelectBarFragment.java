/*
 * Runs a four-part selection bar. The start, destination and sort areas each open an animated
 * drop-down list, and the third area opens a separate filter screen instead. Taps on the bar go
 * through onClick, which uses selectedIndex to keep at most one list open. The chosen row is
 * written into the shared filter from DQData, and then the registered TCStatusListener is told.
 * Two SelectAdapter instances feed the lists: the left one holds destination groups, and the right
 * one holds the rows of whichever area is open. Two scaleY animators show and hide the list area,
 * and their callbacks switch the visibility of the list and its background.
 */
package com.tc.yuanshi.fragment;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tc.TCFragment;
import com.tc.TCStatusListener;
import com.tc.TCTrackAgent;
import com.tc.yuanshi.DQData;
import com.tc.yuanshi.DQData.DQFilter;
import com.tc.yuanshi.DQData.DQFilter.DQFilterPalace;
import com.tc.yuanshi.R;
import com.tc.yuanshi.activity.DQFilterActivity;

import java.util.ArrayList;
import java.util.Map.Entry;

public class DQSelectBarFragment extends TCFragment implements OnClickListener,
		AnimatorListener {
	/**
	 * Request code passed to startActivityForResult and matched again in onActivityResult.
	 */
	private static final int CALL_FILTER = 7;
	/**
	 * Feeds selectbar_list1 for every open area; leftAdapter feeds selectbar_list0, which is made
	 * visible only for destinations.
	 */
	private SelectAdapter rightAdapter;
	private SelectAdapter leftAdapter;
	private int selectedColor;
	private int normalColor;
	private ObjectAnimator listShowAnimator;
	private ObjectAnimator listDismissAnimator;
	private View selectbar_list_area_bg;
	private View selectbar_list_area;
	private ListView selectbar_list0;
	private ListView selectbar_list1;
	/**
	 * The three arrays below are indexed 0 to 3 in the order start, destination, filter screen,
	 * sort.
	 */
	private View[] selectbarAreas;
	private TextView[] selectbarTVs;
	private View[] selectbarIVs;
	/**
	 * Index of the area whose list is open, or -1 when none is; onClick compares against it to
	 * choose between opening and closing.
	 */
	private int selectedIndex;
	private DQFilter filter;
	/**
	 * Right-list titles for each left-list row, in left-list order. Row 0 holds a single
	 * whole-destination entry, and every other row starts with a whole-group entry followed by
	 * that group's palace titles.
	 */
	private ArrayList<String[]> destinationTitle1;
	/**
	 * Checked flags parallel to destinationTitle1, rebuilt each time the destination list opens.
	 */
	private ArrayList<boolean[]> destinationSelects1;
	/**
	 * May stay null; every notification checks it first.
	 */
	private TCStatusListener sbListener;

	public DQSelectBarFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_selectbar, null);
		normalColor = getResources().getColor(R.color.dq_grey_drak);
		selectedColor = getResources().getColor(R.color.dq_red);
		selectbarAreas = new View[4];
		selectbarAreas[0] = layout.findViewById(R.id.selectbar_start_area);
		selectbarAreas[0].setOnClickListener(this);
		selectbarAreas[1] = layout.findViewById(R.id.selectbar_destination_area);
		selectbarAreas[1].setOnClickListener(this);
		selectbarAreas[2] = layout.findViewById(R.id.selectbar_select_area);
		selectbarAreas[2].setOnClickListener(this);
		selectbarAreas[3] = layout.findViewById(R.id.selectbar_sort_area);
		selectbarAreas[3].setOnClickListener(this);
		selectbarTVs = new TextView[4];
		selectbarIVs = new View[4];
		selectedIndex = -1;
		selectbarTVs[0] = (TextView) layout.findViewById(R.id.selectbar_start_tv);
		selectbarTVs[1] = (TextView) layout.findViewById(R.id.selectbar_destination_tv);
		selectbarTVs[2] = (TextView) layout.findViewById(R.id.selectbar_select_tv);
		selectbarTVs[3] = (TextView) layout.findViewById(R.id.selectbar_sort_tv);
		selectbarIVs[0] = layout.findViewById(R.id.selectbar_start_iv);
		selectbarIVs[1] = layout.findViewById(R.id.selectbar_destination_iv);
		selectbarIVs[2] = layout.findViewById(R.id.selectbar_select_iv);
		selectbarIVs[3] = layout.findViewById(R.id.selectbar_sort_iv);
		selectbar_list_area_bg = layout.findViewById(R.id.selectbar_list_area_bg);
		selectbar_list_area_bg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// A tap on the background outside the list closes the open list by toggling its
				// own area; with no list open the tap does nothing.
				if (selectedIndex != -1) {
					DQSelectBarFragment.this.onClick(selectbarAreas[selectedIndex]);
				}
			}
		});
		selectbar_list_area = layout.findViewById(R.id.selectbar_list_area);
		// Both animators run scaleY between 0 and 1 over 300 ms; with the pivot set to the
		// top-left below, the list unfolds downward from the bar.
		listShowAnimator = ObjectAnimator.ofFloat(selectbar_list_area,
				"scaleY", 0.0f, 1.0f).setDuration(300);
		listShowAnimator.addListener(this);
		listDismissAnimator = ObjectAnimator.ofFloat(selectbar_list_area,
				"scaleY", 1.0f, 0.0f).setDuration(300);
		listDismissAnimator.addListener(this);
		selectbar_list_area.setPivotX(0);
		selectbar_list_area.setPivotY(0);
		// The filter object is shared, so every selection below changes it directly.
		filter = DQData.getInstance().getDQFilter();
		
		// With one destination palace the label shows its title; with several it shows the group
		// of the first, because the destination handler only stores palaces from a single group.
		if (!filter.getmStartPalaces().isEmpty()) {
			selectbarTVs[0].setText(filter.getmStartPalaces().get(0).title);
		}
		if (!filter.getmDestinationPalaces().isEmpty()) {
			if (filter.getmDestinationPalaces().size() == 1) {
				selectbarTVs[1].setText(filter.getmDestinationPalaces().get(0).title);
			} else {
				selectbarTVs[1].setText(filter.getmDestinationPalaces().get(0).group);
			}
		}
		selectbar_list0 = (ListView) layout.findViewById(R.id.selectbar_list0);
		selectbar_list1 = (ListView) layout.findViewById(R.id.selectbar_list1);
		leftAdapter = new SelectAdapter(true);
		rightAdapter = new SelectAdapter(false);
		selectbar_list0.setAdapter(leftAdapter);
		selectbar_list1.setAdapter(rightAdapter);
		selectbar_list0.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Single selection on the group list, then the right list is reloaded with that
				// group's rows; this list is only visible in destination mode.
				for (int i = 0; i < leftAdapter.selects.length; i++) {
					if (i == position) {
						leftAdapter.selects[i] = true;
					} else {
						leftAdapter.selects[i] = false;
					}
				}
				leftAdapter.notifyDataSetChanged();
				setDestinationRightAdapter();
			}
		});

		selectbar_list1.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Dispatches on the open area; area 2 has no case because the filter area never
				// opens a list.
				switch (selectedIndex) {
				case 0:
					for (int i = 0; i < rightAdapter.selects.length; i++) {
						if (i == position) {
							rightAdapter.selects[i] = true;
						} else {
							rightAdapter.selects[i] = false;
						}
					}
					rightAdapter.notifyDataSetChanged();
					ArrayList<DQFilterPalace> mStartPalaces = new ArrayList<DQFilterPalace>();
					// Row position maps straight to startPalaces, since the titles were built in
					// that order. Toggling the area afterwards closes the list and writes the
					// checked title into the label.
					mStartPalaces.add(filter.startPalaces.get(position));
					filter.setmStartPalaces(mStartPalaces);
					DQSelectBarFragment.this.onClick(selectbarAreas[selectedIndex]);
					if (sbListener != null) {
						sbListener.onTCStatus(true, null);
					}
					break;
				case 1:
					ArrayList<DQFilterPalace> mDestinationPalaces = new ArrayList<DQFilterPalace>();
					// The inner loop finds the first checked left row j. For j = 0 the stored list
					// stays empty, which the opening code reads as all destinations. Otherwise
					// position 0 stores the whole group and position p stores palace p-1; e.g. for
					// a group A, B, C, position 0 stores all three and position 2 stores B.
					for (int i = 0; i < rightAdapter.selects.length; i++) {
						if (i == position) {
							rightAdapter.selects[i] = true;
							for(int j = 0; j < leftAdapter.selects.length;j++) {
								if (leftAdapter.selects[j]) {
									if (j != 0) {
										if (position == 0) {
											mDestinationPalaces.addAll(filter.destinationPalaces.get(leftAdapter.titles[j]));
										} else {
											mDestinationPalaces.add(filter.destinationPalaces.get(leftAdapter.titles[j]).get(position - 1));
										}
									}
									break;
								}
							}
						} else {
							rightAdapter.selects[i] = false;
						}
					}
					rightAdapter.notifyDataSetChanged();
					filter.setmDestinationPalaces(mDestinationPalaces);
					DQSelectBarFragment.this.onClick(selectbarAreas[selectedIndex]);
					if (sbListener != null) {
						sbListener.onTCStatus(true, null);
					}
					break;
				case 3:
					for (int i = 0; i < rightAdapter.selects.length; i++) {
						if (i == position) {
							rightAdapter.selects[i] = true;
						} else {
							rightAdapter.selects[i] = false;
						}
					}
					rightAdapter.notifyDataSetChanged();
					// Rows were built from sortTyps in order, so the position indexes it directly.
					filter.setmSortType(filter.sortTyps.get(position));
					DQSelectBarFragment.this.onClick(selectbarAreas[selectedIndex]);
					if (sbListener != null) {
						sbListener.onTCStatus(true, null);
					}
					break;
				}
			}
		});

		destinationTitle1 = new ArrayList<String[]>();
		destinationSelects1 = new ArrayList<boolean[]>();
		return layout;
	}

	@Override
	public void onClick(View v) {
		// Another area tapped while a list is open closes that list first, so its label is restored.
		if (selectedIndex != -1 && selectbarAreas[selectedIndex] != v) {
			onClick(selectbarAreas[selectedIndex]);
		}
		// Label 2 keeps its color, because onActivityResult sets it to show whether the filter
		// screen settings are at their defaults.
		for (TextView tv : selectbarTVs) {
			if (tv != selectbarTVs[2]) {
				tv.setTextColor(normalColor);
			}
		}
		for (View iv : selectbarIVs) {
			iv.setSelected(false);
		}
		// The dismiss animator starts on every tap; the opening branches below then start the show
		// animator.
		listDismissAnimator.start();

		if (selectbarAreas[0] == v) {
			if (selectedIndex != 0) {
				// 显示起点筛选
				selectedIndex = 0;
				selectbarTVs[selectedIndex].setTextColor(selectedColor);
				selectbarTVs[selectedIndex].setText(R.string.dq_sb_title0);
				selectbarIVs[selectedIndex].setSelected(true);
				selectbar_list0.setVisibility(View.GONE);
				String[] startTitles = new String[filter.startPalaces.size()];
				for (int i = 0; i < startTitles.length; i++) {
					startTitles[i] = filter.startPalaces.get(i).title;
				}
				boolean[] startSelects = new boolean[startTitles.length];
				// Checks the rows of the stored start palaces; a stored palace not found in
				// startPalaces gives -1 and is skipped.
				for (DQFilterPalace palace : filter.getmStartPalaces()) {
					int index = filter.startPalaces.indexOf(palace);
					if (index != -1) {
						startSelects[index] = true;
					}
				}
				rightAdapter.setData(startTitles, startSelects);
				// More than 6 rows fixes the list area at 300 dp; otherwise it wraps its content.
				selectbar_list_area.getLayoutParams().height = rightAdapter.getCount() > 6 ? getHostActivity()
						.dp2px(300.0) : ViewGroup.LayoutParams.WRAP_CONTENT;
				listShowAnimator.start();
			} else {
				// Closing writes the first checked title into the label; with nothing checked the
				// label keeps the title set on opening.
				for (int i = 0; i < rightAdapter.selects.length; i++) {
					if (rightAdapter.selects[i]) {
						selectbarTVs[selectedIndex].setText(rightAdapter.titles[i]);
						break;
					}
				}
				selectedIndex = -1;
			}
			TCTrackAgent.onGoogleAgentEvent("pk榜（4.0）", "出发地点击");
		} else if (selectbarAreas[1] == v) {
			if (selectedIndex != 1) {
				// 显示目的地筛选
				selectedIndex = 1;
				selectbarTVs[selectedIndex].setTextColor(selectedColor);
				selectbarTVs[selectedIndex].setText(R.string.dq_sb_title1);
				selectbarIVs[selectedIndex].setSelected(true);
				selectbar_list0.setVisibility(View.VISIBLE);
				// One left row per group plus a leading whole-destination row at 0, so left row q
				// is the q-th group in map order.
				boolean[] destinationSelects0 = new boolean[filter.destinationPalaces.size() + 1];
				for (int i = 0; i < destinationSelects0.length; i++) {
					destinationSelects0[i] = false;
				}
				destinationSelects1.clear();
				destinationTitle1.clear();
				// 全部目的地
				// 第一层的全部目的地为全选
				destinationSelects1.add(new boolean[1]);
				destinationTitle1.add(new String[] {"全部目的地"});

				// The entrySet loop above and the keySet loop below iterate the same unchanged map
				// in the same order, so q lines up the group titles here with the right-list
				// arrays built above.
				int q = 0;
				for (Entry<String, ArrayList<DQFilterPalace>> group : filter.destinationPalaces
						.entrySet()) {
					boolean[] destinationSelects1child = new boolean[group
							.getValue().size() + 1];
					destinationSelects1.add(destinationSelects1child);
					String[] destinationTitle1child = new String[destinationSelects1child.length];
					destinationTitle1child[0] = "全部";
					for (int i = 1; i < destinationTitle1child.length; i++) {
						destinationTitle1child[i] = group.getValue().get(i - 1).title;
					}
					destinationTitle1.add(destinationTitle1child);
				}

				// An empty stored list means no destination restriction, so the leading row and
				// its single right entry are checked.
				if (filter.getmDestinationPalaces().isEmpty()) {
					destinationSelects0[0] = true;
					destinationSelects1.get(0)[0] = true;
				}
				String[] destinationTitles0 = new String[destinationSelects0.length];
				destinationTitles0[q++] = "全部";
				for (String groupName : filter.destinationPalaces.keySet()) {
					destinationTitles0[q] = groupName;
					// Only the group of the first stored palace is marked. If the stored count
					// equals the group size (array length minus the leading entry), the
					// whole-group row is checked. For example, a 3-palace group has arrays of
					// length 4, so 3 stored palaces check index 0. Otherwise each stored palace is
					// checked by matching its title.
					if (!destinationSelects0[0]
							&& filter.getmDestinationPalaces().get(0).group.equals(groupName)) {
						destinationSelects0[q] = true;
						if (filter.getmDestinationPalaces().size() == destinationSelects1
								.get(q).length - 1) {
							destinationSelects1.get(q)[0] = true;
						} else {
							for (DQFilterPalace palace : filter
									.getmDestinationPalaces()) {
								for (int i = 0; i < destinationSelects1.get(q).length; i++) {
									if (palace.title.equals(destinationTitle1
											.get(q)[i])) {
										destinationSelects1.get(q)[i] = true;
										break;
									}
								}
							}
						}
					}
					q++;
				}
				leftAdapter.setData(destinationTitles0, destinationSelects0);
				setDestinationRightAdapter();
				listShowAnimator.start();
			} else {
				// Closing shows the left group title when right row 0 (whole group or all
				// destinations) is checked, otherwise the checked palace title.
				for (int i = 0; i < leftAdapter.selects.length; i++) {
					if (leftAdapter.selects[i]) {
						for (int j = 0; j < rightAdapter.selects.length; j++) {
							if (rightAdapter.selects[j]) {
								if (j == 0) {
									selectbarTVs[selectedIndex].setText(leftAdapter.titles[i]);
								} else {
									selectbarTVs[selectedIndex].setText(rightAdapter.titles[j]);
								}
								break;
							}
						}
						break;
					}
				}
				selectedIndex = -1;
			}
			TCTrackAgent.onGoogleAgentEvent("pk榜（4.0）", "目的地点击");
		} else if (selectbarAreas[2] == v) {
			// The filter area opens an activity instead of a list; its result comes back through
			// onActivityResult.
			selectedIndex = -1;
			Intent intent = new Intent(getActivity().getApplicationContext(),
					DQFilterActivity.class);
			startActivityForResult(intent, CALL_FILTER);
			getActivity().overridePendingTransition(R.anim.tc_activity_downup_open_enter,
					R.anim.tc_activity_downup_open_exit);
			TCTrackAgent.onGoogleAgentEvent("pk榜（4.0）", "筛选", "点击数");
		} else if (selectbarAreas[3] == v) {
			if (selectedIndex != 3) {
				// 排序筛选
				selectedIndex = 3;
				selectbarTVs[selectedIndex].setTextColor(selectedColor);
				selectbarTVs[selectedIndex].setText(R.string.dq_sb_title3);
				selectbarIVs[selectedIndex].setSelected(true);
				selectbar_list0.setVisibility(View.GONE);
				String[] sortTitles = new String[filter.sortTyps.size()];
				for (int i = 0; i < sortTitles.length; i++) {
					sortTitles[i] = filter.sortTyps.get(i).title;
				}
				boolean[] sortSelects = new boolean[sortTitles.length];
				// indexOf gives -1 when the current sort type is not in the list, and then no row
				// is checked.
				int index = filter.sortTyps.indexOf(filter.getmSortType());
				if (index != -1) {
					sortSelects[index] = true;
				}
				rightAdapter.setData(sortTitles, sortSelects);
				selectbar_list_area.getLayoutParams().height = rightAdapter.getCount() > 6 ? getHostActivity()
						.dp2px(300.0) : ViewGroup.LayoutParams.WRAP_CONTENT;
				listShowAnimator.start();
			} else {
				// Closing shows the short title of the current sort type, whichever row is
				// checked.
				selectbarTVs[selectedIndex].setText(filter.getmSortType().simpleTitle);
				selectedIndex = -1;
			}
			TCTrackAgent.onGoogleAgentEvent("pk榜（4.0）", "排序点击");
		}
	}

	@Override
	public void onAnimationStart(Animator animation) {
		// The list is made visible as the show animation starts, so the scaling can be seen from
		// its first frame; the background only appears once it ends.
		if (animation == listShowAnimator) {
			selectbar_list_area.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		if (animation == listShowAnimator) {
			selectbar_list_area.setVisibility(View.VISIBLE);
			selectbar_list_area_bg.setVisibility(View.VISIBLE);
		} else if (animation == listDismissAnimator) {
			selectbar_list_area.setVisibility(View.GONE);
			selectbar_list_area_bg.setVisibility(View.GONE);
		}
	}

	@Override
	public void onAnimationCancel(Animator animation) {
		// A cancelled animation gets the same final visibility as a finished one, so neither view
		// is left half-shown.
		if (animation == listShowAnimator) {
			selectbar_list_area.setVisibility(View.VISIBLE);
			selectbar_list_area_bg.setVisibility(View.VISIBLE);
		} else if (animation == listDismissAnimator) {
			selectbar_list_area.setVisibility(View.GONE);
			selectbar_list_area_bg.setVisibility(View.GONE);
		}
	}

	@Override
	public void onAnimationRepeat(Animator animation) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case CALL_FILTER:
			if (resultCode == Activity.RESULT_OK) {
				// Grey for a default filter, red otherwise; the listener is only told on
				// RESULT_OK.
				selectbarTVs[2].setTextColor(filter.isDefaultFilter() ? getResources().getColor(
						R.color.dq_grey_drak) : getResources().getColor(R.color.dq_red));
				if (sbListener != null) {
					sbListener.onTCStatus(true, null);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Backs both lists; isLeftOrRight true means the left group list. setData keeps the array
	 * references it is given, so row clicks change the entries of destinationSelects1 directly.
	 */
	private class SelectAdapter extends BaseAdapter {
		private boolean[] selects;
		private String[] titles;
		private boolean isLeftOrRight;
		private final int LEFT_BG_COLOR = getResources().getColor(R.color.dq_brown_light);

		public SelectAdapter(boolean isLeftOrRight) {
			this.isLeftOrRight = isLeftOrRight;
		}

		public void setData(String[] titles, boolean[] selects) {
			this.titles = titles;
			this.selects = selects;
			notifyDataSetChanged();
			boolean hit = false;
			// Scrolls its own list to the first checked row, or back to the top when none is
			// checked.
			for (int i = 0; i < selects.length; i++) {
				if (selects[i]) {
					hit = true;
					(isLeftOrRight ? selectbar_list0 : selectbar_list1).smoothScrollToPosition(i);
					break;
				}
			}
			if (!hit) {
				(isLeftOrRight ? selectbar_list0 : selectbar_list1).smoothScrollToPosition(0);
			}
		}

		@Override
		public int getCount() {
			// Zero until setData has supplied titles.
			return titles == null ? 0 : titles.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getHostActivity().getLayoutInflater().inflate(R.layout.layout_selectbar_list_item,
						null);
			}
			TextView sb_list_text = (TextView) convertView.findViewById(R.id.sb_list_text);
			View sb_list_gou = convertView.findViewById(R.id.sb_list_gou);

			sb_list_text.setText(titles[position]);

			// Left rows mark the checked group with the selected text color on a transparent
			// background and the rest on the brown color; right rows only toggle the check mark.
			if (isLeftOrRight) {
				sb_list_gou.setVisibility(View.GONE);
				if (selects[position]) {
					sb_list_text.setTextColor(selectedColor);
					convertView.setBackgroundColor(Color.TRANSPARENT);
				} else {
					sb_list_text.setTextColor(normalColor);
					convertView.setBackgroundColor(LEFT_BG_COLOR);
				}
			} else {
				sb_list_gou.setVisibility(selects[position] ? View.VISIBLE : View.GONE);
			}

			return convertView;
		}
	}

	/**
	 * 设置监听
	 */
	public void setFilterListener(TCStatusListener sbListener) {
		this.sbListener = sbListener;
	}

	/**
	 * 重置
	 */
	public void reload() {
		// Looks up dq_sb_title0 to dq_sb_title3 by name so the loop index picks each string, the
		// same titles shown when an area opens. It leaves the filter, selectedIndex and the lists
		// as they are.
		for (int i = 0; i < 4; i++) {
			selectbarTVs[i].setText(getResources().getIdentifier(
					"dq_sb_title" + i, "string",
					getHostActivity().getPackageName()));
			selectbarTVs[i].setTextColor(getResources().getColor(R.color.dq_grey_drak));
		}
	}
	
	private void setDestinationRightAdapter() {
		// The first checked left row chooses the right list's data; the height uses the larger of
		// the two counts because both lists share the area.
		for(int i = 0; i < leftAdapter.selects.length; i++) {
			if (leftAdapter.selects[i]) {
				rightAdapter.setData(destinationTitle1.get(i), destinationSelects1.get(i));
				selectbar_list_area.getLayoutParams().height = Math.max(
						leftAdapter.getCount(), rightAdapter.getCount()) > 6 ? getHostActivity()
						.dp2px(300.0) : ViewGroup.LayoutParams.WRAP_CONTENT;
				break;
			}
		}
	}
}
