/*
 * Holds the PK comparison list, the want-to-buy list, recent history and coupon state in memory,
 * and writes each change straight into SharedPreferences so it survives restarts. One instance is
 * made by init and reached through getInstance. List methods lock on it, and getters return
 * copies. Want-to-buy changes are also posted to the server when a user id exists. updateFav
 * merges the server's list back and announces it with broadcast event 67. The nested DQFilter
 * holds the PK ranking options read from an asset file plus the current choice.
 */
package com.tc.yuanshi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.tc.TCApplication;
import com.tc.TCStatusListener;
import com.tc.net.TCNetUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应用数据：PK列表、想买、最近浏览与优惠券信息存在SharedPreferences "DQ_DATA"中(商品列表为JSON数组)，
 * 筛选条件只在内存中
 */
public class DQData {

	private static final String	API_ROOT			= "http://api.travel.example/duoqu/v4.0/";
	private static final String	COUPON_URL			= "http://api.travel.example/duoqu/voucher/getvoucherinfo";
	private static final String	KEY_FIRST_INSTALL	= "KEY_FIRST_INSTALL";
	private static final String	KEY_PK_LIST			= "KEY_PK_LIST";
	private static final String	KEY_FAV_LIST		= "KEY_FAV_LIST";
	private static final String	KEY_HISTORY			= "KEY_HISTORY";
	private static final String	KEY_COUPON_COUNT	= "KEY_COUPON_COUNT";
	private static final String	KEY_COUPON_NEW		= "KEY_COUPON_NEW";
	private static final int	MAX_HISTORY			= 50;

	/**
	 * This is null until init runs, so every getInstance caller depends on that order.
	 */
	private static DQData		instance;

	private TCApplication		tcApplication;
	private SharedPreferences	sp;
	private ArrayList<DQProduct>	pkList, favList, history;
	private int					couponCount;
	private boolean				hasNewCoupon;
	private DQFilter			dqFilter;

	public static void init(Context context) {
		// Using the application context means the singleton never holds an activity; the
		// application must be a TCApplication or the cast throws.
		instance = new DQData((TCApplication) context.getApplicationContext());
	}

	public static DQData getInstance() {
		return instance;
	}

	private DQData(TCApplication tcApplication) {
		this.tcApplication = tcApplication;
		// Mode 0 is MODE_PRIVATE.
		sp = tcApplication.getSharedPreferences("DQ_DATA", 0);
		pkList = load(KEY_PK_LIST);
		favList = load(KEY_FAV_LIST);
		history = load(KEY_HISTORY);
		couponCount = sp.getInt(KEY_COUPON_COUNT, 0);
		hasNewCoupon = sp.getBoolean(KEY_COUPON_NEW, false);
		dqFilter = new DQFilter(tcApplication);
	}

	/**
	 * @param setFalse 为true时记下已运行过
	 * @return 是否第一次运行
	 */
	public boolean isFristInstall(boolean setFalse) {
		// The value defaults to true, so a missing key means first run; only the first call with
		// setFalse writes, and every call after that returns false.
		boolean first = sp.getBoolean(KEY_FIRST_INSTALL, true);
		if (first && setFalse) {
			sp.edit().putBoolean(KEY_FIRST_INSTALL, false).commit();
		}
		return first;
	}

	private ArrayList<DQProduct> load(String key) {
		ArrayList<DQProduct> list = new ArrayList<DQProduct>();
		try {
			// A missing key reads as "[]", which gives an empty list; if parsing fails midway, the
			// products read so far are kept.
			JSONArray jsonArray = new JSONArray(sp.getString(key, "[]"));
			for (int i = 0; i < jsonArray.length(); i++) {
				list.add(new DQProduct(jsonArray.getJSONObject(i)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	private void save(String key, List<DQProduct> list) {
		// commit writes synchronously, so each list change blocks the calling thread until the
		// file is written.
		sp.edit().putString(key, productList2JSONArray(list).toString()).commit();
	}

	/**
	 * @return [{"id":..,"name":..,"image":..},...]，空字段不写
	 */
	public JSONArray productList2JSONArray(List<DQProduct> list) {
		JSONArray jsonArray = new JSONArray();
		for (DQProduct product : list) {
			jsonArray.put(product.toJSON());
		}
		return jsonArray;
	}

	// PK
	public synchronized void addInPKList(DQProduct product) {
		// Products compare by id, so a second add with the same id is ignored; new PK entries go
		// to the end.
		if (!pkList.contains(product)) {
			pkList.add(product);
			save(KEY_PK_LIST, pkList);
		}
	}

	public synchronized void removeInPKList(DQProduct product) {
		// The list is saved even when the product was absent.
		pkList.remove(product);
		save(KEY_PK_LIST, pkList);
	}

	public synchronized void removeAllInPKList() {
		pkList.clear();
		save(KEY_PK_LIST, pkList);
	}

	public synchronized ArrayList<DQProduct> getPKList() {
		// A copy is returned so callers can iterate or change it without the lock and without
		// touching the stored list.
		return new ArrayList<DQProduct>(pkList);
	}

	// 想买
	public synchronized void addInFavList(DQProduct product) {
		if (!favList.contains(product)) {
			// Newest entries go first, and the server is told only when the list actually changed.
			favList.add(0, product);
			save(KEY_FAV_LIST, favList);
			postFav("addfavorite", product);
		}
	}

	public synchronized void removeInFavList(DQProduct product) {
		// remove returns false for an absent product, so nothing is saved or posted then.
		if (favList.remove(product)) {
			save(KEY_FAV_LIST, favList);
			postFav("removefavorite", product);
		}
	}

	public synchronized ArrayList<DQProduct> getFavList() {
		return new ArrayList<DQProduct>(favList);
	}

	/**
	 * 已登录时把一次增删告诉服务器
	 */
	private void postFav(final String method, DQProduct product) {
		final String uid = DQUserInfo.getUID(tcApplication);
		// Without a user id the change stays local; updateFav uploads the whole local list once a
		// user id exists.
		if (uid != null) {
			final Map<String, Object> params = new HashMap<String, Object>();
			params.put("uid", uid);
			params.put("id", product.id);
			DQApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR.execute(new Runnable() {
				@Override
				public void run() {
					// The response is ignored, so a failed post leaves local and server lists
					// apart until the next updateFav.
					TCNetUtil.httpPost2String(API_ROOT + method, params, false);
				}
			});
		}
	}

	/**
	 * 登录后把本地想买发给服务器，并合并服务器返回的列表，合并后发67
	 */
	public void updateFav() {
		String uid = DQUserInfo.getUID(tcApplication);
		if (uid == null) {
			return;
		}
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("uid", uid);
		// The full local list, with names and images, is sent as one JSON array string under
		// "ids".
		params.put("ids", productList2JSONArray(getFavList()).toString());
		DQApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				String result = TCNetUtil.httpPost2String(API_ROOT + "syncfavorites", params, false);
				if (result != null) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						if (jsonObject.getInt("errcode") == 0) {
							JSONArray jsonArray = jsonObject.getJSONArray("data");
							// Only the merge holds the lock, so the network call does not block
							// other list operations; server products not yet present are appended
							// after the local ones, so the local order is kept.
							synchronized (DQData.this) {
								for (int i = 0; i < jsonArray.length(); i++) {
									DQProduct product = new DQProduct(jsonArray.getJSONObject(i));
									if (!favList.contains(product)) {
										favList.add(product);
									}
								}
								save(KEY_FAV_LIST, favList);
							}
							// Event 67 is sent only after a successful merge; a non-zero errcode
							// or a bad body changes nothing.
							tcApplication.sendBroadcast(new Intent(DQApplication.BROAD_CAST_FILTER).putExtra(
									"BROAD_CAST_EVENT_KEY", 67));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	// 最近浏览，新的在前
	public synchronized void addInHistory(DQProduct product) {
		// Removing first makes a re-viewed product move to the front instead of appearing twice.
		history.remove(product);
		history.add(0, product);
		// At most one entry can exceed the limit: with 50 items, adding one makes 51, and index
		// 50, the oldest, is dropped.
		if (history.size() > MAX_HISTORY) {
			history.remove(MAX_HISTORY);
		}
		save(KEY_HISTORY, history);
	}

	public synchronized void removeInHistory(DQProduct product) {
		history.remove(product);
		save(KEY_HISTORY, history);
	}

	public synchronized ArrayList<DQProduct> getHistory() {
		return new ArrayList<DQProduct>(history);
	}

	// 优惠券
	/**
	 * 未登录时清零并回调false；否则后台取 {"errcode":0,"count":3,"hasnew":true}，在主线程回调
	 */
	public void getCouponInfo(final TCStatusListener listener) {
		final String uid = DQUserInfo.getUID(tcApplication);
		if (uid == null) {
			// Logged-out users get zero coupons and no new-coupon flag, and the listener is called
			// at once on the caller's thread.
			reloadDefaultCoupon();
			listener.onTCStatus(false, null);
			return;
		}
		new AsyncTask<Void, Void, JSONObject>() {
			@Override
			protected JSONObject doInBackground(Void... params) {
				Map<String, Object> parameters = new HashMap<String, Object>();
				parameters.put("uid", uid);
				String result = TCNetUtil.httpGet2String(COUPON_URL, parameters, false);
				if (result != null) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						// Any errcode other than 0, an unreadable body or no response leads to
						// null.
						if (jsonObject.getInt("errcode") == 0) {
							return jsonObject;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(JSONObject result) {
				if (result != null) {
					// optInt and optBoolean fall back to 0 and false for missing fields; on
					// failure the stored values stay as they were.
					saveCoupon(result.optInt("count"), result.optBoolean("hasnew"));
				}
				// onPostExecute runs on the main thread, so the listener may touch views.
				listener.onTCStatus(result != null, null);
			}
		}.executeOnExecutor(DQApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR);
	}

	private void saveCoupon(int count, boolean hasNew) {
		// Memory and preferences are updated together so the getters and the next start agree.
		couponCount = count;
		hasNewCoupon = hasNew;
		sp.edit().putInt(KEY_COUPON_COUNT, count).putBoolean(KEY_COUPON_NEW, hasNew).commit();
	}

	public boolean hasNewCoupon() {
		return hasNewCoupon;
	}

	public int getCouponCount() {
		return couponCount;
	}

	/**
	 * 退出登录后：0张，无新券
	 */
	public void reloadDefaultCoupon() {
		saveCoupon(0, false);
	}

	public DQFilter getDQFilter() {
		return dqFilter;
	}

	/**
	 * 商品，以id区分
	 */
	public class DQProduct {
		public String	id;
		public String	name;
		public String	image;

		/**
		 * 取 id、name、image
		 */
		public DQProduct(JSONObject jsonObject) {
			// A missing id becomes the empty string, while a missing name or image stays null.
			this(jsonObject.optString("id"), jsonObject.optString("name", null), jsonObject.optString("image", null));
		}

		public DQProduct(String id, String name, String image) {
			this.id = id;
			this.name = name;
			this.image = image;
		}

		JSONObject toJSON() {
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("id", id);
				jsonObject.put("name", name);
				jsonObject.put("image", image);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jsonObject;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof DQProduct && id.equals(((DQProduct) o).id);
		}

		@Override
		public int hashCode() {
			return id.hashCode();
		}
	}

	/**
	 * PK榜筛选：地点与排序取自 assets/dq_filter.json；出行日期、天数与价格由DQFilterActivity设置
	 */
	public static class DQFilter {
		/**
		 * The option lists are filled only by the constructor; the m-prefixed fields below hold
		 * the current choice.
		 */
		public ArrayList<DQFilterPalace>							startPalaces		= new ArrayList<DQFilterPalace>();
		/**
		 * A LinkedHashMap keeps destination groups in asset order; a repeated group name replaces
		 * the earlier list but keeps its first position.
		 */
		public LinkedHashMap<String, ArrayList<DQFilterPalace>>	destinationPalaces	= new LinkedHashMap<String, ArrayList<DQFilterPalace>>();
		public ArrayList<DQSortType>								sortTyps			= new ArrayList<DQSortType>();
		public ArrayList<String>									prices				= new ArrayList<String>();

		private ArrayList<DQFilterPalace>	mStartPalaces;
		private ArrayList<DQFilterPalace>	mDestinationPalaces;
		private DQSortType					mSortType;
		/** 出发日期，null为不限 */
		public Date							startDate;
		/** 今天、明天、后天或周几 */
		public String						startName;
		public int							dayCount;
		/** prices中的位置，0为不限 */
		public int							priceIndex;

		DQFilter(Context context) {
			try {
				Scanner scanner = new Scanner(context.getAssets().open("dq_filter.json"), "UTF-8");
				// The \A delimiter matches only at the start of input, so next() returns the whole
				// file as one token.
				JSONObject jsonObject = new JSONObject(scanner.useDelimiter("\\A").next());
				scanner.close();
				JSONArray jsonArray = jsonObject.getJSONArray("start");
				for (int i = 0; i < jsonArray.length(); i++) {
					// All departure places share one fixed group label, so they never equal a
					// destination place of the same title.
					startPalaces.add(new DQFilterPalace(jsonArray.getString(i), "出发地"));
				}
				jsonArray = jsonObject.getJSONArray("destination");
				for (int i = 0; i < jsonArray.length(); i++) {
					String group = jsonArray.getJSONObject(i).getString("group");
					JSONArray places = jsonArray.getJSONObject(i).getJSONArray("places");
					ArrayList<DQFilterPalace> palaces = new ArrayList<DQFilterPalace>();
					for (int j = 0; j < places.length(); j++) {
						palaces.add(new DQFilterPalace(places.getString(j), group));
					}
					destinationPalaces.put(group, palaces);
				}
				jsonArray = jsonObject.getJSONArray("sort");
				for (int i = 0; i < jsonArray.length(); i++) {
					sortTyps.add(new DQSortType(jsonArray.getJSONObject(i).getString("title"), jsonArray
							.getJSONObject(i).getString("simpleTitle")));
				}
				jsonArray = jsonObject.getJSONArray("price");
				for (int i = 0; i < jsonArray.length(); i++) {
					prices.add(jsonArray.getString(i));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			loadDefault();
		}

		/**
		 * 全部恢复默认：不限出发地与目的地，第一种排序，不限日期与价格
		 */
		public void loadDefault() {
			mStartPalaces = new ArrayList<DQFilterPalace>();
			mDestinationPalaces = new ArrayList<DQFilterPalace>();
			// The asset must list at least one sort type, or get(0) throws.
			mSortType = sortTyps.get(0);
			startDate = null;
			startName = null;
			dayCount = 0;
			priceIndex = 0;
		}

		/**
		 * @return DQFilterActivity设置的条件是否都为默认
		 */
		public boolean isDefaultFilter() {
			// Only date and price are checked; dayCount is always reset together with the date,
			// and places and sort are not part of this test.
			return startDate == null && priceIndex == 0;
		}

		public ArrayList<DQFilterPalace> getmStartPalaces() {
			return mStartPalaces;
		}

		public void setmStartPalaces(ArrayList<DQFilterPalace> mStartPalaces) {
			this.mStartPalaces = mStartPalaces;
		}

		public ArrayList<DQFilterPalace> getmDestinationPalaces() {
			return mDestinationPalaces;
		}

		public void setmDestinationPalaces(ArrayList<DQFilterPalace> mDestinationPalaces) {
			this.mDestinationPalaces = mDestinationPalaces;
		}

		public DQSortType getmSortType() {
			return mSortType;
		}

		public void setmSortType(DQSortType mSortType) {
			this.mSortType = mSortType;
		}

		/**
		 * {"start":["北京"],"destination":["东京","大阪"],"sort":"默认排序","startDate":"2016-05-01",
		 * "dayCount":3,"price":"不限"}，未选日期时startDate为""、dayCount为0
		 */
		@Override
		public String toString() {
			JSONObject jsonObject = new JSONObject();
			try {
				JSONArray start = new JSONArray();
				for (DQFilterPalace palace : mStartPalaces) {
					start.put(palace.title);
				}
				JSONArray destination = new JSONArray();
				for (DQFilterPalace palace : mDestinationPalaces) {
					destination.put(palace.title);
				}
				jsonObject.put("start", start);
				jsonObject.put("destination", destination);
				jsonObject.put("sort", mSortType.title);
				// Locale.US keeps the digits ASCII whatever the device locale.
				jsonObject.put("startDate", startDate == null ? "" : new SimpleDateFormat("yyyy-MM-dd", Locale.US)
						.format(startDate));
				jsonObject.put("dayCount", dayCount);
				// priceIndex must lie inside prices, or get throws.
				jsonObject.put("price", prices.get(priceIndex));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jsonObject.toString();
		}

		public static class DQFilterPalace {
			public final String	title;
			public final String	group;

			public DQFilterPalace(String title, String group) {
				this.title = title;
				this.group = group;
			}

			@Override
			public boolean equals(Object o) {
				// Title and group both count, which matches hashCode.
				return o instanceof DQFilterPalace && title.equals(((DQFilterPalace) o).title)
						&& group.equals(((DQFilterPalace) o).group);
			}

			@Override
			public int hashCode() {
				return title.hashCode() * 31 + group.hashCode();
			}
		}

		public static class DQSortType {
			public final String	title;
			/** 收起后显示在排序栏上 */
			public final String	simpleTitle;

			public DQSortType(String title, String simpleTitle) {
				this.title = title;
				this.simpleTitle = simpleTitle;
			}
		}
	}
}
