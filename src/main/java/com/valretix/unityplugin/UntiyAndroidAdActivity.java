/*
 * Unity activity that exposes interstitial and rewarded video ad calls to Unity scripts. Results
 * go back through UnityPlayer.UnitySendMessage to a named game object and method. The SDK handles
 * are static fields, shared across activity instances. initInterstitialAd or initVideoAd must run
 * before the matching cache-ready and show methods, since those use the fields without a null
 * check. Lifecycle events are forwarded to the SDKs once they exist.
 */
package com.valretix.unityplugin;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.valretix.aggregationad.InterstitalAggregationSDK;
import com.valretix.aggregationad.VideoAdControlSdk;
import com.valretix.aggregationad.listener.VideoAggregationAdInitListener;
import com.valretix.aggregationad.listener.VideoAggregationEventListener;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class UntiyAndroidAdActivity extends UnityPlayerActivity {

	private static final String TAG = "Valretix_UntiyAndroidAdActivity";

	private static VideoAdControlSdk mVideoAdControlSdk;
	private static InterstitalAggregationSDK mInterstitalAggregationSDK;

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		Log.v(TAG, "onCreate");
	}

	public void initInterstitialAd(String appId) {
		mInterstitalAggregationSDK = InterstitalAggregationSDK.getInstance();
		mInterstitalAggregationSDK.init(UntiyAndroidAdActivity.this, appId);
	}

	public String getInterstitialAdCacheReady(final String gameobject,
											  final String method, final String oursBlockId) {
		String ready = "false";
		if (mInterstitalAggregationSDK.getCacheReady(oursBlockId)) {
			ready = "true";
		}
		// The answer is both sent to Unity and returned, so the script can use either path.
		UnityPlayer.UnitySendMessage(gameobject, method, ready);
		return ready;
	}

	public void showInterstitialAd(final String oursBlockId) {
		mInterstitalAggregationSDK.show(this, oursBlockId);
	}

	public String initVideoAd(final String gameobject, final String method, String appId) {

		mVideoAdControlSdk = VideoAdControlSdk.getInstance(UntiyAndroidAdActivity.this, appId, new VideoAggregationAdInitListener() {
			@Override
			public void onInitFinished() {

			}

			@Override
			public void onInitFailed() {

			}
		});
		// Each event moves to the UI thread and then messages the game object under a fixed method
		// name equal to the event name.
		mVideoAdControlSdk.init(UntiyAndroidAdActivity.this, new VideoAggregationEventListener() {
			@Override
			public void onVideoReady() {
				UntiyAndroidAdActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						UnityPlayer.UnitySendMessage(gameobject, "onVideoReady",
								"onVideoReady");
					}
				});

			}

			@Override
			public void onRequestSuccess() {
				UntiyAndroidAdActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						UnityPlayer.UnitySendMessage(gameobject, "onRequestSuccess",
								"onRequestSuccess");
					}
				});
			}

			@Override
			public void onPlayFailed() {
				UntiyAndroidAdActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						UnityPlayer.UnitySendMessage(gameobject, "onPlayFailed",
								"onPlayFailed");
					}
				});
			}

			@Override
			public void onAdClose(final Activity activity, final String blockId, final boolean finished) {
				UntiyAndroidAdActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						String completed = "false";
						if (finished) {
							completed = "true";
						}
						// The message joins block id and completion with a slash, for example
						// "abc/false" for an ad closed early.
						UnityPlayer.UnitySendMessage(gameobject, "onAdClose", blockId + "/" + completed);
					}
				});

			}
		});

		// The return value is always empty; readiness arrives through the onVideoReady message.
		return "";

	}

	public String getVideoAdCacheReady(final String gameobject,
									   final String method, final String oursBlockId) {

		String ready = "false";
		if (mVideoAdControlSdk.getCacheReady(this, oursBlockId)) {
			ready = "true";
		}
		UnityPlayer.UnitySendMessage(gameobject, method, ready);
		return ready;

	}

	public void showVideoAd(String oursBlockId) {
		mVideoAdControlSdk.show(UntiyAndroidAdActivity.this, oursBlockId);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The null checks cover lifecycle events that arrive before Unity has called initVideoAd.
		if (mVideoAdControlSdk != null) {
			mVideoAdControlSdk.onStart();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		if (mVideoAdControlSdk != null) {
			mVideoAdControlSdk.onResume();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mVideoAdControlSdk != null) {
			mVideoAdControlSdk.onPause();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (mVideoAdControlSdk != null) {
			mVideoAdControlSdk.onStop();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.v(TAG, "onDestroy");
		if (mVideoAdControlSdk != null) {
			mVideoAdControlSdk.onDestroy();
		}
		if (mInterstitalAggregationSDK != null) {
			// The interstitial SDK receives only the destroy event, not the other lifecycle calls.
			mInterstitalAggregationSDK.onDestory();
		}
	}
}
