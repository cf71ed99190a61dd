/*
 * Holds one video ad platform's settings inside a BlockConfig and converts them to and from a flat
 * JSON object, with extraInfos as a nested string array. BlockConfig builds one instance per array
 * element and calls decode on it, and calls encode when writing its configs. getPlatform maps the
 * platform name to a platform object through the VideoFactory singleton.
 */
package com.valretix.aggregationad.bean;

import com.talvetro.ad.video.housead.bean.BaseModel;
import com.valretix.aggregationad.factory.VideoFactory;
import com.valretix.aggregationad.platform.VideoBasePlatform;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 具体视频广告平台的配置属性
 */
public class ThirdPartyVideoPlatformInfo extends BaseModel {

	private static final String KEY_THIRD_PARTY_NAME = "thirdPartyName";
	private static final String KEY_THIRD_PARTY_APPKEY = "thirdPartyAppkey";
	private static final String KEY_THIRD_PARTY_APPSECRET = "thirdPartyAppsecret";
	private static final String KEY_THIRD_PARTY_BLOCK_ID = "thirdPartyBlockId";
	private static final String KEY_RATE = "rate";
	private static final String KEY_OUR_BLOCKID = "ourBlockId";
	private static final String KEY_EXTRA_INFOS = "extraInfos";

	/**
	 * 第三方平台名称
	 */
	public String thirdPartyName;
	/**
	 * 第三方平台appkey
	 */
	public String thirdPartyAppkey;
	/**
	 * 第三方平台secretKey
	 */
	public String thirdPartyAppsecret;
	/**
	 * 第三方广告平台的广告块id
	 */
	public String thirdPartyBlockId;
	/**
	 * 权重
	 */
	public double rate;
	/**
	 * provider后台广告块id
	 */
	public String ourBlockId;
	/**
	 * 扩展信息
	 */
	public List<String> extraInfos;

	/**
	 * Looks the platform up by name on every call. Nothing is cached in this object.
	 */
	public VideoBasePlatform getPlatform() {
	    return VideoFactory.getInstance().getPlatform(this.thirdPartyName);
	}

	@Override
	public void decode(JSONObject pJSONObject) {
		// Missing strings become empty and a missing rate becomes NaN. When the array is absent or
		// empty, extraInfos stays as it was, which is null on a new object.
		this.thirdPartyName = pJSONObject.optString(KEY_THIRD_PARTY_NAME);
		this.thirdPartyAppkey = pJSONObject.optString(KEY_THIRD_PARTY_APPKEY);
		this.thirdPartyAppsecret = pJSONObject.optString(KEY_THIRD_PARTY_APPSECRET);
		this.thirdPartyBlockId = pJSONObject.optString(KEY_THIRD_PARTY_BLOCK_ID);
		this.rate = pJSONObject.optDouble(KEY_RATE);
		this.ourBlockId = pJSONObject.optString(KEY_OUR_BLOCKID);
		JSONArray array = pJSONObject.optJSONArray(KEY_EXTRA_INFOS);
		if (array != null && array.length() > 0) {
			this.extraInfos = new ArrayList<String>();
			int size = array.length();
			for (int pos = 0; pos < size; pos++) {
				// Non-string elements are turned into text; for example, a number 5 becomes "5".
				String info = array.optString(pos);
				this.extraInfos.add(info);
			}
		}
	}

	@Override
	public JSONObject encode(Object pExtObject) {
		// A NaN rate (decoded from an entry without one) is left out, as JSON has no NaN; decode
		// turns the absent key back into NaN. Null string fields are left out.
		JSONObject json = new JSONObject();
		try {
			json.put(KEY_THIRD_PARTY_NAME, this.thirdPartyName);
			json.put(KEY_THIRD_PARTY_APPKEY, this.thirdPartyAppkey);
			json.put(KEY_THIRD_PARTY_APPSECRET, this.thirdPartyAppsecret);
			json.put(KEY_THIRD_PARTY_BLOCK_ID, this.thirdPartyBlockId);
			if (!Double.isNaN(this.rate)) {
				json.put(KEY_RATE, this.rate);
			}
			json.put(KEY_OUR_BLOCKID, this.ourBlockId);
			// An empty list is left out, so decode gives back null rather than an empty list.
			if (this.extraInfos != null && this.extraInfos.size() > 0) {
				JSONArray array = new JSONArray();
				for (String info : this.extraInfos) {
					array.put(info);
				}
				json.put(KEY_EXTRA_INFOS, array);
			}
		} catch (JSONException pE) {
			pE.printStackTrace();
		}
		return json;
	}

	@Override
	public String toString() {
		return "ThirdPartyVideoPlatformInfo{" + "thirdPartyName='" + thirdPartyName + '\'' + ", thirdPartyAppkey='"
		        + thirdPartyAppkey + '\'' + ", thirdPartyAppsecret='" + thirdPartyAppsecret + '\''
		        + ", thirdPartyBlockId='" + thirdPartyBlockId + '\'' + ", rate='" + rate + '\'' + ", ourBlockId='"
		        + ourBlockId + '\'' + ", extraInfos=" + extraInfos + '}';
	}
}
