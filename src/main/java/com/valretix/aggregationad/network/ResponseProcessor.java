/*
 * Turns an HTTP response into its body text and tells the listener how the request went. On status
 * 200 the body is read fully, the listener gets onRequestSuccess and the text is returned.
 * Statuses 300–399, 400–499 and 500–600 are logged and passed to onRequestFailed with the code.
 * Any other status, or a read error, returns null with no callback.
 */
package com.valretix.aggregationad.network;

import android.util.Log;

import com.valretix.aggregationad.listener.RequestStateListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;

public class ResponseProcessor {

    private static final String TAG = "InterstitialAd_ResponseProcessor";


    /**
     * Callers pass a null listener to skip callbacks; each call into the listener is guarded for
     * that.
     */
    public String analysisResponse(HttpResponse pResponse, RequestStateListener listener) {
        ByteArrayOutputStream baos = null;
        InputStream is = null;
        String result = null;
        if (null != pResponse && !"".equals(pResponse)) {
        	// 请求返回的状态码
        	int statusCode = pResponse.getStatusLine().getStatusCode();
        	// 请求成功
        	if (statusCode == 200) {
        		try {
                    is = pResponse.getEntity().getContent();
                    baos = new ByteArrayOutputStream();
                    // The body is copied in 1024-byte chunks until read returns -1, so a body of
                    // any length is collected in memory.
                    byte[] buffer = new byte[1024];
                    int count = is.read(buffer);
                    while (-1 != count) {
                        baos.write(buffer, 0, count);
                        count = is.read(buffer);
                    }
                    // Bytes become text with the platform default charset. onRequestSuccess means
                    // only that the body was read; callers still parse it and may report failure
                    // afterwards.
                    result = baos.toString();
                    if(listener != null){
                        listener.onRequestSuccess();
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                	 e.printStackTrace();
                } finally {
                    // The streams are closed whether or not reading threw; an IOException during
                    // reading leaves result null and sends no callback.
                    try {
                        if (null != is) is.close();
                        if (null != baos) baos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
        	} else if(statusCode>=300 && statusCode<=399){  // 重定向，请检查相关URL协议问题及链接以及配置是否适当
        		Log.e(TAG, "GlobalConfigResponse redirection and error by code = " + statusCode);
                if(listener != null){
                    listener.onRequestFailed(statusCode);
                }
        	}else if(statusCode>=400 && statusCode<=499){ // 请求错误,请检查请求的参数等基本信息
        		Log.e(TAG, "GlobalConfigResponse request_error and error by code = " + statusCode);
                if(listener != null){
                    listener.onRequestFailed(statusCode);
                }
        	}else if(statusCode>=500 && statusCode<=600){  // 服务端错误,请服务端排查后端问题
        		Log.e(TAG, "GlobalConfigResponse server_error and error by code = " + statusCode);
                if(listener != null){
                    listener.onRequestFailed(statusCode);
                }
        	}
        }
        return result;
    }
}
