/*
 * Sends the ad SDK's HTTP traffic through one shared instance: config fetches for interstitial,
 * splash, native and rewarded-video ads, plus posting of analytics payloads. Each public method
 * checks its input on the caller's thread, then hands the network work to the general executor
 * from ThreadPoolExecutorManger, so the outcome of a fetch reaches the RequestStateListener from a
 * worker thread. All requests go through the one pooled HttpClient built in the constructor, and
 * each body is read by ResponseProcessor before the JSON "success", "data" and "globalConfig"
 * fields decide between handing the config to BlockConfigManager and reporting failure. The last
 * config strings live in fields of the singleton, so they outlive each call.
 */
package com.valretix.aggregationad.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import com.valretix.aggregationad.AggregationAdConfiguration;
import com.valretix.aggregationad.AnalysisBuilder;
import com.valretix.aggregationad.BlockConfigManager;
import com.valretix.aggregationad.InterstitalAggregationSDK;
import com.valretix.aggregationad.NativeAggregationSDK;
import com.valretix.aggregationad.VideoAdControlSdk;
import com.valretix.aggregationad.factory.SplashFactory;
import com.valretix.aggregationad.listener.RequestStateListener;
import com.valretix.aggregationad.utility.ContextUtil;
import com.valretix.aggregationad.utility.PreferenceUtil;
import com.valretix.aggregationad.utility.ThreadPoolExecutorManger;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

/*
 * 类描述：请求执行者
 */
public class NetworkExecute {

	/**
	 * Preference key under which the video path stores the raw "data" array as a string before
	 * passing it on.
	 */
	public static final String KEY_DATA = "data";

	private static final String TAG = "InterstitialAd_RequestExecutor";

	private static NetworkExecute sInstance;
	private HttpClient mHttpClient;

	private ResponseProcessor responseProcessor;

	/**
	 * Both fields keep their values between calls on the singleton, which is what lets a failed
	 * interstitial request fall back to the last result.
	 */
	private String resultContent = null; // 存储config请求到的信息
	private String globalConfig = null; //存储请求到的全局配置信息

	/**
	 * Private so that getInstance is the only way in; the client and the processor are built once
	 * per instance.
	 */
	private NetworkExecute() {
		// 初始化请求客户端
		generateHttpClient();
		// 初始化返回信息处理类
		responseProcessor = new ResponseProcessor();
	
	}

	/**
	 * Synchronized so two threads calling at once cannot each create an instance with its own
	 * connection pool.
	 */
	public static synchronized NetworkExecute getInstance() {
		if (sInstance == null) {
			sInstance = new NetworkExecute();
		}
		return sInstance;
	}

	private void generateHttpClient() {
		// 设置最大连接数量
		HttpParams httpParams = new BasicHttpParams();
		// The pool allows up to 20 parallel connections to one host and 100 in total; requests
		// beyond that wait for a free connection.
		ConnPerRouteBean connPerRoute = new ConnPerRouteBean(20);// 每个HOST的最大并发量
		ConnManagerParams.setMaxConnectionsPerRoute(httpParams, connPerRoute);
		ConnManagerParams.setMaxTotalConnections(httpParams, 100); // 最大总连接数

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		// Only the "http" scheme on port 80 is registered, so this client can only run requests
		// whose URL uses that scheme.
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

		// ThreadSafeClientConnManager保证了在并发条件下的可靠性, 支持多线程
		mHttpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(httpParams, schemeRegistry), httpParams);
	}

	/**
	 * 插屏广告 config 请求方法
	 */
	public void executorConfigRequest(final Context context, final String ourAppkey, final String channelId, final RequestStateListener requestStateListener) {
		// A null context returns without any listener callback, unlike the splash and native
		// paths, which report failure.
		if (null == context) {
			return;
		}
		// 发送Config数据上传服务
		AnalysisBuilder.getInstance().postEvent(context, InterstitalAggregationSDK.getInstance().generateReportInfoBean("", AggregationAdConfiguration.POST_REQUEST_CONFIG, "", "", AggregationAdConfiguration.InterstitialAd));
		// The "request config" event is posted on the caller's thread before the worker starts, so
		// it is sent even if the fetch later fails.
		ThreadPoolExecutorManger.getInstance().getGeneralExecutor().execute(new Runnable() {

			@Override
			public void run() {
				try {

					// Network type sent to the server: "5" on wifi, "4" when the SIM type is
					// unknown, otherwise the value from ContextUtil.getSimCardType.
					String networktype;
					if("wifi".equals(ContextUtil.getSimpleNetwork(context))){
						networktype ="5" ;
					}else{
						if( ContextUtil.SIM_UNKNOWN == ContextUtil.getSimCardType(context)){
							networktype = "4";
						}else{
							networktype = String.valueOf(ContextUtil.getSimCardType(context));
						}
					}
					// Values are joined into the query string as they are; adIntegrationType is
					// "1" here, while the splash, native and video paths send "3", "4" and "0".
					String configUrl = AggregationAdConfiguration.HOST + AggregationAdConfiguration.GET_API + 
					"?appKey=" + ourAppkey + 
					"&adIntegrationType=" + "1" +
					"&sdkVersion=" + AggregationAdConfiguration.sdk_version +
					"&platform=" + "1" +
					// 可供选择的第三方平台列表
					"&adsList=" + InterstitalAggregationSDK.getInstance().adsList +
					"&channelId=" + channelId +  // (场景ID)渠道id
					"&gameVersion=" + ContextUtil.getVersionName(context) +
					"&userId=" + ContextUtil.getIMEI(context) +	
					"&networktype=" + networktype + 
					"&isNewUser=" + isNewUser(context);
					HttpUriRequest get = new HttpGet(configUrl);
					Log.v(TAG, "configUrl：" + configUrl);
					HttpResponse response = mHttpClient.execute(get);
					// 解析返回结果，获取配置信息
					JSONObject object = new JSONObject(responseProcessor.analysisResponse(response, requestStateListener));
					// getString throws if "success", "data" or "globalConfig" is missing, and that
					// also ends in the catch block.
					String success = object.getString("success");
					if (("true").equals(success)) {
						// data 内部存放的是Config返回信息
						resultContent = object.getString("data");
                        // If "globalConfig" is missing, resultContent already holds the new data,
                        // so the catch block saves the new data paired with the previous
                        // globalConfig.
                        globalConfig = object.getString("globalConfig");
						if(null != resultContent && !"".equals(resultContent)){
							Log.v(TAG, "syncConfig resultContent：" + resultContent);
							Log.v(TAG, "syncConfig globalConfig: " + globalConfig);
							BlockConfigManager.getInstance().saveConfig(context, globalConfig, resultContent, ourAppkey,channelId, requestStateListener);
						    
						}else{
							Log.e(TAG, "syncConfig failed!!!");
							requestStateListener.onRequestFailed(-1);
						}
					}else{
						// config 返回不成功
						requestStateListener.onRequestFailed(-1);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// 网络异常 或者 返回码异常 或者本地过滤异常 保存上次请求结果
					if(null != resultContent && !"".equals(resultContent)){
						BlockConfigManager.getInstance().saveConfig(context, globalConfig, resultContent, ourAppkey,channelId, requestStateListener);
					}else{
						requestStateListener.onRequestFailed(-1);
					}
				}
			}
		});
	}


	/**
	 * 数据上报
	 */

	public void executorAnalysisPost(final Context context, final String params, final RequestStateListener requestStateListener){
		// Empty params or a null context only log. A null params string passes this check, and any
		// error it causes happens inside the worker, where the catch block hides it.
		if("".equals(params) || context ==null){
			Log.e(TAG, "Analysis Post Params Error");
			return;
		}
		ThreadPoolExecutorManger.getInstance().getGeneralExecutor().execute(new Runnable() {
			@Override
			public void run() {
				try {
					// REPOT_DEBUG only controls logging; the request is sent either way.
					if(AggregationAdConfiguration.REPOT_DEBUG){
				         Log.v(TAG, "postUrl： " + AggregationAdConfiguration.POST_HOST + "stat " + params);
					}
					String realUrl = AggregationAdConfiguration.POST_HOST + AggregationAdConfiguration.POST_API;
					HttpPost postRequest = new HttpPost(realUrl);
					StringEntity entity = new StringEntity(params, "UTF-8");
					postRequest.setEntity(entity);
					// postUrl is built only for the debug log and is not the address used; the
					// body goes to POST_HOST plus POST_API.
					String postUrl = AggregationAdConfiguration.POST_HOST + "stat " + params;
					HttpResponse response = mHttpClient.execute(postRequest);
					// The parsed result is only logged, and exceptions are only printed, so a
					// failed upload is reported through the listener at most.
					String result = responseProcessor.analysisResponse(response, requestStateListener);
                    if(AggregationAdConfiguration.REPOT_DEBUG){
                    	 Log.v(TAG, "post result： " +result + " postUrl:" + postUrl);
                    }
   
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
	}

	/**
	 * 判断当天是否是新用户
	 * @param context
	 */
	private String isNewUser(Context context) {
		// Returns "1" when the app was first installed on the same local calendar day as now.
		// Example: installed one evening and asked the next morning, monthDay differs, so the
		// result is "0".
		PackageManager pm = context.getPackageManager();
		PackageInfo packageInfo;
		try {
			packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
			long installTime = packageInfo.firstInstallTime;
			Time nowTime = new Time();
			nowTime.setToNow();
			Time timeFromMillis = new Time();
			timeFromMillis.set(installTime);
			if((nowTime.monthDay != timeFromMillis.monthDay) ||(nowTime.month != timeFromMillis.month) ||(nowTime.year != timeFromMillis.year)){
				return "0";  // 不是新用户
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "1";
	}


	//------------------------------------------------------------开屏广告部分

	private String splashResultContent = "";    //缓存开屏广告config结果
	/**
	 * Like splashResultContent, this keeps the last splash reply but is never read back as a
	 * fallback; splash failures always report code 115.
	 */
	private String splashGlobalConfig = ""; //缓存开屏广告配置中globalconfig结果
	/**
	 * 请求开屏广告相关config
	 */
	public void executorSplashConfigRequest(final Context context, final String ourAppkey, final String channelId, final RequestStateListener requestStateListener) {

		// Unlike the interstitial path, a null context is reported to the listener at once, on the
		// caller's thread.
		if(null == context){
			requestStateListener.onRequestFailed(-1);
			return;
		}
		//上报统计点 与config请求成功相对应
		AnalysisBuilder.getInstance().postEvent(context, InterstitalAggregationSDK.getInstance().generateReportInfoBean("", AggregationAdConfiguration.POST_REQUEST_SPLASH_CONFIG, "", "", AggregationAdConfiguration.SplashAd));
		// onRequestStart fires on the caller's thread before the worker runs, so it always comes
		// before any success or failure callback of this fetch.
		requestStateListener.onRequestStart();

		ThreadPoolExecutorManger.getInstance().getGeneralExecutor().execute(new Runnable() {

			@Override
			public void run() {
				try {

					String networktype;
					if("wifi".equals(ContextUtil.getSimpleNetwork(context))){
						networktype ="5" ;
					}else{
						if( ContextUtil.SIM_UNKNOWN == ContextUtil.getSimCardType(context)){
							networktype = "4";
						}else{
							networktype = String.valueOf(ContextUtil.getSimCardType(context));
						}
					}
					String splashConfigUrl = AggregationAdConfiguration.HOST + AggregationAdConfiguration.GET_API + 
					"?appKey=" + ourAppkey + 
					"&adIntegrationType=" + "3" +
					"&sdkVersion=" + AggregationAdConfiguration.sdk_version +
					"&platform=" + "1" +
					// 我方请求开屏服务中，可供选择的第三方平台
					"&adsList=" + SplashFactory.getAdList() +
					"&channelId=" + channelId +  // (场景ID)渠道id
					"&gameVersion=" + ContextUtil.getVersionName(context) +
					"&userId=" + ContextUtil.getIMEI(context) +	
					"&networktype=" + networktype +
					"&isNewUser=" + isNewUser(context);

					HttpUriRequest get = new HttpGet(splashConfigUrl);
					Log.v(TAG, "configUrl：" + splashConfigUrl);
					HttpResponse response = mHttpClient.execute(get);
					// 解析返回结果，获取配置信息
					JSONObject object = new JSONObject(responseProcessor.analysisResponse(response, requestStateListener));
					String success = object.getString("success");
					if (("true").equals(success)) {
						// data 内部存放的是Config返回信息
						splashResultContent = object.getString("data");
						splashGlobalConfig = object.getString("globalConfig");
						if(null != splashResultContent && !"".equals(splashResultContent)){
							Log.v(TAG, "syncConfig splashResultContent：" + splashResultContent);
							Log.v(TAG, "syncConfig globalConfig: " + splashGlobalConfig);

							BlockConfigManager.getInstance().saveSplashConfig(context, splashGlobalConfig, splashResultContent, ourAppkey,channelId, requestStateListener);
						}else{
							Log.e(TAG, "syncConfig failed!!!");
							requestStateListener.onRequestFailed(115);
						}
					}else{
						// config 返回不成功
						requestStateListener.onRequestFailed(115);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// 出现异常
					requestStateListener.onRequestFailed(115);
				}
			}
		});
	}



	/**
	 * Cached native config reply; as on the splash path, a later failure does not reuse it, and
	 * failures report code 116.
	 */
	private String nativeResultContent = ""; // 缓存信息流广告config结果

	private String nativeGlobalConfig = ""; //缓存信息流广告配置中globalconfig结果

	/**
	 * 请求信息流广告相关config
	 */
	public void executorNativeConfigRequest(final Context context, final String ourAppkey, final String channelId, final RequestStateListener requestStateListener) {
		
		// Same order as the splash path: a null context fails at once, otherwise onRequestStart
		// comes before the worker is queued.
		if(null == context){
			requestStateListener.onRequestFailed(-1);
			return;
		}
		//上报统计点 与config请求成功相对应
		AnalysisBuilder.getInstance().postEvent(context, NativeAggregationSDK.getInstance().generateReportInfoBean("", AggregationAdConfiguration.POST_REQUEST_NATIVE_CONFIG, "", "", AggregationAdConfiguration.NativeAd));
		requestStateListener.onRequestStart();
		
		ThreadPoolExecutorManger.getInstance().getGeneralExecutor().execute(new Runnable() {
			
			@Override
			public void run() {
				try {
					String networktype;
					if("wifi".equals(ContextUtil.getSimpleNetwork(context))){
						networktype ="5" ;
					}else{
						if( ContextUtil.SIM_UNKNOWN == ContextUtil.getSimCardType(context)){
							networktype = "4";
						}else{
							networktype = String.valueOf(ContextUtil.getSimCardType(context));
						}
					}
					String configUrl = AggregationAdConfiguration.HOST + AggregationAdConfiguration.GET_API + 
					"?appKey=" + ourAppkey + 
					"&adIntegrationType=" + "4" +
					"&sdkVersion=" + AggregationAdConfiguration.sdk_version +
					"&platform=" + "1" +
					// 可供选择的第三方平台列表
					"&adsList=" + NativeAggregationSDK.getInstance().getAdList() +					
					"&channelId=" + channelId +  // (场景ID)渠道id
					"&gameVersion=" + ContextUtil.getVersionName(context) +
					"&userId=" + ContextUtil.getIMEI(context) +	
					"&networktype=" + networktype + 
					"&isNewUser=" + isNewUser(context);

					HttpUriRequest get = new HttpGet(configUrl);
					Log.v(TAG, "configUrl：" + configUrl);
					HttpResponse response = mHttpClient.execute(get);
					// 解析返回结果，获取配置信息
					JSONObject object = new JSONObject(responseProcessor.analysisResponse(response, requestStateListener));
					String success = object.getString("success");
					if (("true").equals(success)) {
						// data 内部存放的是Config返回信息
						nativeResultContent = object.getString("data");
						nativeGlobalConfig = object.getString("globalConfig");
						if(null != nativeResultContent && !"".equals(nativeResultContent)){
							Log.v(TAG, "syncConfig nativeResultContent：" + nativeResultContent);
							Log.v(TAG, "syncConfig nativeGlobalConfig: " + nativeGlobalConfig);

							BlockConfigManager.getInstance().saveNativeConfig(context, nativeGlobalConfig, nativeResultContent, ourAppkey,channelId, requestStateListener);
						}else{
							Log.e(TAG, "syncConfig failed!!!");
							requestStateListener.onRequestFailed(116);
						}
					}else{
						// config 返回不成功
						requestStateListener.onRequestFailed(116);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// 出现异常
					requestStateListener.onRequestFailed(116);
				}
			}
		});
	}


	/**
	 * 请求激励视频的config数据
	 * @param pContext
	 * @param pGameAppkey
	 * @param channelId
	 * @param pListener
	 */
	public void executorVideoConfigRequest(final Context pContext, final String pGameAppkey, final String channelId, final RequestStateListener pListener) {
		// A null context or an empty app key returns with no callback at all.
		if(null == pContext || TextUtils.isEmpty(pGameAppkey)){
			return;
		}

		ThreadPoolExecutorManger.getInstance().getGeneralExecutor().execute(new Runnable() {

			@Override
			public void run() {
				// These are locals, so unlike the interstitial path nothing from an earlier call
				// survives for the catch block to reuse.
				JSONArray resultContent = null;
				JSONObject globalConfig = null;
				JSONObject object = null;
				try {
					// Unlike the other fetches, this request sends no networktype or isNewUser,
					// and the query is built by genUrl, so the order of its parameters follows
					// HashMap iteration and is not fixed.
					HashMap<String, Object> keyValues = new HashMap<String, Object>();
					
					keyValues.put("appKey", pGameAppkey);
					keyValues.put("adIntegrationType", "0");
					keyValues.put("sdkVersion", AggregationAdConfiguration.sdk_version);
					keyValues.put("platform", "1");
					keyValues.put("adsList", VideoAdControlSdk.getPlatformList());
					keyValues.put("channelId", channelId);
					keyValues.put("gameVersion", ContextUtil.getVersionName(pContext));
					keyValues.put("userId", ContextUtil.getIMEI(pContext));
					String configUrl = AggregationAdConfiguration.HOST + AggregationAdConfiguration.GET_API;
                    String url = genUrl(configUrl, keyValues);
                    Log.i(TAG, "get ad config =>" + url);
					
					HttpUriRequest get = new HttpGet(url);
					Log.v(TAG, "request url：" + url);
					HttpResponse response = mHttpClient.execute(get);
					// 解析返回结果，获取配置信息
		            object = new JSONObject(responseProcessor.analysisResponse(response, pListener));
					// optString, optJSONArray and optJSONObject return empty values instead of
					// throwing, so a reply without these fields goes to the "config request error"
					// branch rather than the catch block.
					String success = object.optString("success");
					if (("true").equals(success)) {
						resultContent = object.optJSONArray("data");
	                    globalConfig = object.optJSONObject("globalConfig");
					}
					if(null != resultContent && resultContent.length() > 0){
						Log.v(TAG, "request config resultContent：" + resultContent.toString());
						if(null != globalConfig){
							Log.v(TAG, "request globalConfig：" + globalConfig.toString());
						}
						// The array is written to preferences before BlockConfigManager sees it,
						// so the stored copy exists even if saveVideoConfig throws.
						PreferenceUtil.putString(NetworkExecute.KEY_DATA, resultContent.toString());
						BlockConfigManager.getInstance().saveVideoConfig(pContext, globalConfig, resultContent, pGameAppkey, channelId, pListener);
                    } else {
                        Log.v(TAG, "config request error");
                        if (null != pListener) {
                            pListener.onRequestFailed(-1);
                        }
                    }
				} catch (Exception e) {
					e.printStackTrace();
					// 网络异常 或者 返回码异常 或者本地过滤异常 保存已取得的请求结果
					if(null != resultContent && resultContent.length() > 0){
						BlockConfigManager.getInstance().saveVideoConfig(pContext, null, resultContent, pGameAppkey, channelId, pListener);
					}
					if (null != pListener) {
						pListener.onRequestFailed(-1);
					}
				}
			}
		});
	}

	/**
	 * 拼凑URL网址
	 * @param baseUrl 不含?的基础网址
	 * @param keyValues
	 * @return
	 */
	private String genUrl(String baseUrl, HashMap<String, Object> keyValues) {
		// The do/while(false) block lets each check leave with break. An empty baseUrl returns
		// null, and an empty or null map returns baseUrl unchanged.
		String result = null;
		do {
			if (TextUtils.isEmpty(baseUrl)) break;
			if (null == keyValues || keyValues.isEmpty()) {
				result = baseUrl;
				break;
			}
			StringBuilder sb = new StringBuilder(baseUrl);
			sb.append("?");
			for (Map.Entry<String, Object> entry : keyValues.entrySet()) {
                    sb.append(entry.getKey()).append("=");
                    sb.append(entry.getValue()).append("&");
			}
			// Each pair ends with "&", so the last character is removed. Example: base "u" and
			// {a=1} give "u?a=1&", then "u?a=1".
			result = sb.deleteCharAt(sb.length() - 1).toString();
		} while (false);
		return result;
	}
	
	
	/**
	 * Probes for two classes with Class.forName; each one found adds its tag, so with both present
	 * the result is "GDT,Adview," with a trailing comma, and with neither it is empty.
	 */
	private String judgeThirdPartySplashPlatform(){
		
		StringBuilder stringBuilder = new StringBuilder("");
		try {
			Class<?> gdt= Class.forName("com.qq.e.ads.interstitial.InterstitialAD");
			if(null != gdt){
				stringBuilder.append("GDT,");
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		try {
			Class<?> adview= Class.forName("com.kuaiyou.adbid.AdInstlBIDView");
			if(null != adview){
				stringBuilder.append("Adview,");
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}


		String result = stringBuilder.toString();
		return result;
	}


	/**
	 * 释放单例
	 */
	public void onDestory() {
		// This only drops the static reference. The next getInstance builds a new instance with a
		// new HttpClient, while callers that still hold the old instance keep using it.
		if (sInstance != null) {
			sInstance = null;
		}
	}
}
