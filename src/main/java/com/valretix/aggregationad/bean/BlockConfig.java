/*
 * Holds one ad block's settings (ids, rate, daily show limit) and its list of platform entries,
 * and converts them to and from JSON. decode and encode handle the whole block, with the entries
 * nested under "configs". decodeConfigs and encodeConfigs handle only the entry list, as a
 * standalone JSON array string. Each entry is read and written by ThirdPartyVideoPlatformInfo's
 * own decode and encode.
 */
package com.valretix.aggregationad.bean;

import android.text.TextUtils;

import com.talvetro.ad.video.housead.bean.BaseModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告块信息
 */
public class BlockConfig extends BaseModel {

	public static final String KEY_BLOCK_ID_NAME = "blockIdName";
	public static final String KEY_BLOCK_ID = "blockId";
	public static final String KEY_RATE = "rate";
	public static final String KEY_SHOW_LIMIT = "showLimit";
	public static final String KEY_CONFIGS = "configs";
	
	public String blockId;
	public String blockIdName;
	public double rate;
	public int showLimit;
	public List<ThirdPartyVideoPlatformInfo> configs;

	@Override
	public void decode(JSONObject pJSONObject) {
		this.blockId = pJSONObject.optString(KEY_BLOCK_ID);
		this.blockIdName = pJSONObject.optString(KEY_BLOCK_ID_NAME);
		this.rate = pJSONObject.optDouble(KEY_RATE);
		this.showLimit = pJSONObject.optInt(KEY_SHOW_LIMIT);
		JSONArray array = pJSONObject.optJSONArray(KEY_CONFIGS);
		if (array != null && array.length() > 0) {
			this.configs = new ArrayList<ThirdPartyVideoPlatformInfo>();
			int size = array.length();
			for (int pos = 0; pos < size; pos++) {
				ThirdPartyVideoPlatformInfo info = new ThirdPartyVideoPlatformInfo();
				info.decode(array.optJSONObject(pos));
				this.configs.add(info);
			}
		}
	}

	@Override
	public JSONObject encode(Object pExtObject) {
		JSONObject json = null;
		try {
			json = new JSONObject();
			json.put(KEY_BLOCK_ID, this.blockId);
			json.put(KEY_BLOCK_ID_NAME, this.blockIdName);
			// A NaN rate (decoded from a block without one) is left out, as JSON has no NaN;
			// decode turns the absent key back into NaN.
			if (!Double.isNaN(this.rate)) {
				json.put(KEY_RATE, this.rate);
			}
			json.put(KEY_SHOW_LIMIT, this.showLimit);
			if (this.configs != null && this.configs.size() > 0) {
				JSONArray array = new JSONArray();
				for (ThirdPartyVideoPlatformInfo info : this.configs) {
					array.put(info.encode(null));
				}
				// a nested array, which decode reads back
				json.put(KEY_CONFIGS, array);
			}
		} catch (JSONException pE) {
			pE.printStackTrace();
		}
		return json;
	}
	
	/**
	 * 将同一个广告块下的多个平台配置信息解析
	 */
	public void decodeConfigs(String pConfigs) {
		if (TextUtils.isEmpty(pConfigs)) {
			return;
		}
		try {
			JSONArray array = new JSONArray(pConfigs);
			if (array.length() > 0) {
				if (this.configs == null) {
					this.configs = new ArrayList<ThirdPartyVideoPlatformInfo>();
				} else {
					this.configs.clear();
				}
				int size = array.length();
				for (int pos = 0; pos < size; pos++) {
					ThirdPartyVideoPlatformInfo info = new ThirdPartyVideoPlatformInfo();
					info.decode(array.optJSONObject(pos));
					this.configs.add(info);
				}
			}
		} catch (JSONException pE) {
			pE.printStackTrace();
		}
	}
	
	/**
	 * 对当前广告块下的多个平台配置信息编码
	 */
	public String encodeConfigs() {
		String configsJsonStr = null;
		if (this.configs != null && this.configs.size() > 0) {
			JSONArray array = new JSONArray();
			for (ThirdPartyVideoPlatformInfo info : this.configs) {
				array.put(info.encode(null));
			}
			configsJsonStr = array.toString();
		}
		return configsJsonStr;
	}

	@Override
	public String toString() {
		return "BlockConfig{" + "blockIdName='" + blockIdName + '\'' + ", blockId='" + blockId + '\'' + ", rate='"
		        + rate + '\'' + ", showLimit='" + showLimit + '\'' + ", configs=" + configs + '}';
	}
}
