/*
 * Keeps a per-day show count for each ad block in preferences, stored as ShowLimit JSON with the
 * block id itself as the key. getShowLimit reads the record and creates a fresh one when it is
 * absent or unreadable. updateShowLimit adds one show. Both compare the stored day with today's
 * local midnight to start a new count each day.
 */
package com.valretix.aggregationad.bean;

import android.text.TextUtils;

import com.talvetro.ad.video.housead.utils.LogUtil;
import com.valretix.aggregationad.utility.PreferenceUtil;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowLimitHelper {
	private static final String TAG = "VideoAd_ShowLimitHelper";
	
	/**
	 * On a new day only the count is reset to 0 and saved, while the old day stays stored. The
	 * next updateShowLimit then takes its new-day branch and writes today with a count of 1.
	 */
	public static ShowLimit getShowLimit(String pBlockId) {
		String showLimitJsonStr = PreferenceUtil.getString(pBlockId, null);
		long currentDayZeroPoint = getCurrentDayZeroPoint();
		ShowLimit sl;
		try {
			if (!"".equals(showLimitJsonStr) && showLimitJsonStr != null) {
				JSONObject json = new JSONObject(showLimitJsonStr);
				sl = new ShowLimit(json);
				long dbZeroTime = sl.getDayZeroPoint();
				if (currentDayZeroPoint != dbZeroTime) {
					sl.setImpression(0);
					updateShowLimitByTime(sl);
				}
				return sl;
			}
		} catch (JSONException pE) {
			pE.printStackTrace();
		}
		// 无记录或记录无法解析时重新创建
		sl = insertShowLimit(pBlockId);
		return sl;
	}

	/**
	 * For a null or empty id, returns null and stores nothing. Otherwise it overwrites any stored
	 * record with a zero count for today.
	 */
	public static ShowLimit insertShowLimit(String pBlockId) {
		ShowLimit sl = null;
		if (TextUtils.isEmpty(pBlockId)) {
			LogUtil.e(TAG, "insertShowLimit blockId not be null");
		} else {
			sl = new ShowLimit();
			sl.setBlockId(pBlockId);
			sl.setImpression(0);
			sl.setDayZeroPoint(getCurrentDayZeroPoint());
			JSONObject json = sl.encode(null);
			PreferenceUtil.putString(pBlockId, json.toString());
		}
		return sl;
	}

	public static void updateShowLimit(String pBlockId) {
		if (TextUtils.isEmpty(pBlockId)) {
			LogUtil.e(TAG, "updateShowLimit blockId not be null");
			return;
		}
		ShowLimit sl = ShowLimitHelper.getShowLimit(pBlockId);
		if (sl == null) {
			insertShowLimit(pBlockId);
		} else {
			long currentDayZeroPoint = getCurrentDayZeroPoint();
			long dbZeroTime = sl.getDayZeroPoint();
			if (currentDayZeroPoint == dbZeroTime) {
				// Example: a stored count of 2 for today becomes 3.
				int impression = sl.getImpression();
				sl.setImpression(impression + 1);
			} else {
				sl.setDayZeroPoint(currentDayZeroPoint);
				sl.setImpression(1);
			}
			JSONObject json = sl.encode(null);
			PreferenceUtil.putString(pBlockId, json.toString());
		}
	}

	/**
	 * Uses the default time zone, so a zone change moves this value and starts a new count.
	 */
	private static long getCurrentDayZeroPoint() {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}

	private static void updateShowLimitByTime(ShowLimit sl) {
		if (sl != null) {
			JSONObject json = sl.encode(null);
			PreferenceUtil.putString(sl.getBlockId(), json.toString());
		}
	}
}
