/*
 * Records how many times one ad block was shown on one day: the block id, the count, and that
 * day's local midnight in milliseconds. encode and decode store it as JSON under the keys
 * "blockId", "impression" and "zero_point".
 */
package com.valretix.aggregationad.bean;

import com.talvetro.ad.video.housead.bean.BaseModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 单个广告位的每天展示次数限制数据模型，这里每个广告块会存储一个ShowLimit对象。
 */
public class ShowLimit extends BaseModel {

	private static final String KEY_ZERO_POINT = "zero_point";
	public static final String KEY_BLOCKID = "blockId";
	public static final String KEY_IMPRESSION = "impression";
	private String blockId;
	private int impression;
	// 当天零点的时间戳
	private long dayZeroPoint;
	
	public ShowLimit() {
		
	}
	
	/**
	 * Decodes at once, so the new object reflects the given JSON from the start.
	 */
	public ShowLimit(JSONObject pJSONObject) {
		decode(pJSONObject);
	}

	public String getBlockId() {
		return blockId;
	}

	public void setBlockId(String blockId) {
		this.blockId = blockId;
	}

	public int getImpression() {
		return impression;
	}

	public void setImpression(int impression) {
		this.impression = impression;
	}

	public long getDayZeroPoint() {
		return dayZeroPoint;
	}

	public void setDayZeroPoint(long dayZeroPoint) {
		this.dayZeroPoint = dayZeroPoint;
	}

	@Override
	public void decode(JSONObject pJSONObject) {
		// A missing zero_point decodes as 0, which never equals today's midnight, so
		// ShowLimitHelper resets the count.
		this.blockId = pJSONObject.optString(KEY_BLOCKID);
		this.impression = pJSONObject.optInt(KEY_IMPRESSION);
		this.dayZeroPoint = pJSONObject.optLong(KEY_ZERO_POINT);
	}

	@Override
	public JSONObject encode(Object pExtObject) {
		JSONObject json = new JSONObject();
		try {
			json.put(KEY_BLOCKID, this.blockId);
			json.put(KEY_IMPRESSION, this.impression);
			json.put(KEY_ZERO_POINT, this.dayZeroPoint);
		} catch (JSONException pE) {
			pE.printStackTrace();
		}
		return json;
	}

	@Override
	public String toString() {
		return "ShowLimit{" + "blockId='" + blockId + '\'' + ", impression=" + impression + ", dayZeroPoint="
		        + dayZeroPoint + '}';
	}
}
