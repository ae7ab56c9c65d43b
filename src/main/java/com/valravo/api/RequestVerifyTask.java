/*
 * Asks a remote service to send a verification code to a phone.
 * VerificationCode.getVerificationCode starts it on a new Thread after validating its inputs. run
 * puts the request fields, device brand, model, identifiers and MAC address into a query URL and
 * fetches it as JSON via JsonHttpClient.requestJson. It then turns the integer "result" into one
 * listener callback. Only a result of 0 passes a type from the response as the first argument;
 * every other handled outcome passes -1. Results 1 to 10 map onto UcsReason codes 300251 to
 * 300260, and any other value maps to 300261.
 */
package com.valravo.api;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.valravo.device.DeviceInfo;
import com.valravo.http.JsonHttpClient;
import com.valravo.listener.UcsReason;
import com.valravo.listener.VerificationCodeListener;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

final class RequestVerifyTask implements Runnable {

	private final String phone;
	private final String appid;
	private final Context context;
	/**
	 * This is sent as sid. The mid parameter carries DeviceInfo.getDeviceId2 instead.
	 */
	private final String mid;
	private final String appName;
	private final int seconds;
	private final int business;
	private final String sign;
	private final VerificationCodeListener listener;

	RequestVerifyTask(String phone, String appid, Context context, String mid, String appName, int seconds, int business, String sign, VerificationCodeListener listener) {
		
		this.phone = phone;
		this.appid = appid;
		this.context = context;
		this.mid = mid;
		this.appName = appName;
		this.seconds = seconds;
		this.business = business;
		this.sign = sign;
		this.listener = listener;
	}
	
	final public void run() {

		StringBuffer sb = new StringBuffer();

		sb.append("https://mid.ucpaas.com/vfs/verify/version1.1.0/requestverify.do");
        sb.append("?");
        
        sb.append("os=1");
        sb.append("&phone=" + phone);
        sb.append("&appid=" + appid);
        sb.append("&mid=" + DeviceInfo.getDeviceId2(context));
        sb.append("&midtype=1");
        sb.append("&sv=120");
        sb.append("&brand=" + Build.BRAND);
        // Spaces are stripped from the model name. appName below is the only value passed through
        // Uri.encode; the rest are appended as they are.
        sb.append("&modeltype=" + Build.MODEL.replaceAll(" ", ""));
        sb.append("&sid=" + mid);
        sb.append("&appName=" + Uri.encode(appName));
        sb.append("&seconds=" + seconds);
        sb.append("&business=" + business);
        sb.append("&sign=" + sign);
        
        // WiFi mac地址
        sb.append("&mac=" + DeviceInfo.getMacAddress(context));

        try {

        	Log.v(VerificationCode.TAG, "VERIFICATION_CODE_RUL:" + sb.toString());
        	// https请求
            JSONObject result = JsonHttpClient.requestJson(sb);
            
            if (result != null) {
            	Log.v(VerificationCode.TAG, "VERIFICATION_CODE_RESULT:" + result.toString());
            	// A missing or non-numeric "result" throws JSONException, which is reported as
            	// 300003.
            	switch (result.getInt("result")) {  
            		// 发送验证请求成功
	            	case 0:
	            		// The key "verfiytype" is read exactly as spelled. If it is absent, getInt
	            		// throws and the JSON catch reports 300003 instead of success.
	            		if (listener != null) listener.onVerificationCode(result.getInt("verfiytype"), 
	            				new UcsReason(300250).setMsg(result.has("sign") ? result.getString("sign") : ""));
	            		break;
	            	// 开发者账号无效
	            	case 1:
	            		// Error messages are just the result number as text. For example, result 5
	            		// yields 300255 with the message "5".
	            		if (listener != null) listener.onVerificationCode(-1, new UcsReason(300251).setMsg(result.getInt("result") + ""));
	            		break;
	            	// 验证码错误
	            	case 2:
	            		if (listener != null) listener.onVerificationCode(-1, new UcsReason(300252).setMsg(result.getInt("result") + ""));
	            		break;
	            	// 验证码过期
	            	case 3:
	            		if (listener != null) listener.onVerificationCode(-1, new UcsReason(300253).setMsg(result.getInt("result") + ""));
	            		break;
	            	// 30秒内，重复请求
	            	case 4:
	            		if (listener != null) listener.onVerificationCode(-1, new UcsReason(300254).setMsg(result.getInt("result") + ""));
	            		break;
	            	// 签名错误
	            	case 5:
	            		if (listener != null) listener.onVerificationCode(-1, new UcsReason(300255).setMsg(result.getInt("result") + ""));
	            		break;
	            	// 手机号无效
	            	case 6:
	            		if (listener != null) listener.onVerificationCode(-1, new UcsReason(300256).setMsg(result.getInt("result") + ""));
	            		break;
	            	case 7:
	            		if (listener != null) listener.onVerificationCode(-1, new UcsReason(300257).setMsg(result.getInt("result") + ""));
	            		break;
	            	case 8:
	            		if (listener != null) listener.onVerificationCode(-1, new UcsReason(300258).setMsg(result.getInt("result") + ""));
	            		break;
	            	case 9:
	            		if (listener != null) listener.onVerificationCode(-1, new UcsReason(300259).setMsg(result.getInt("result") + ""));
	            		break;
	            	case 10:
	            		if (listener != null) listener.onVerificationCode(-1, new UcsReason(300260).setMsg(result.getInt("result") + ""));
	            		break;
	            	default:
	            		if (listener != null) listener.onVerificationCode(-1, new UcsReason(300261).setMsg(result.getInt("result") + ""));
	            		break;
	            }
            } else {
            	// A null response reuses 300261, the same code as an unknown result, so only the
            	// message tells the two apart.
            	if (listener != null) listener.onVerificationCode(-1, new UcsReason(300261).setMsg("response json is null"));
            }

        } catch (IOException io) {
            io.printStackTrace();
            Log.v(VerificationCode.TAG, "VERIFICATION_CODE_ERROR_IO:" + io.toString());
            // An IO failure from the request is reported as 300001 with the exception text.
            if (listener != null) listener.onVerificationCode(-1, new UcsReason(300001).setMsg(io.toString()));
        } catch (JSONException json) {
        	json.printStackTrace();
        	Log.v(VerificationCode.TAG, "VERIFICATION_CODE_ERROR_JSON:" + json.toString());
        	if (listener != null) listener.onVerificationCode(-1, new UcsReason(300003).setMsg(json.toString()));
		}
	}
}
