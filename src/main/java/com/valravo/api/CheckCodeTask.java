/*
 * Checks a user-entered verification code against a remote service.
 * VerificationCode.doVerificationCode runs it on a new Thread. run builds a query URL from the
 * constructor's fields and from device identifiers taken from DeviceInfo. It fetches that URL as
 * JSON through JsonHttpClient.requestJson. The integer "result" field, an IO failure or a JSON
 * failure each becomes one listener callback. Every callback passes -1 as the first argument, so
 * outcomes differ only by UcsReason code and message.
 */
package com.valravo.api;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.valravo.device.DeviceInfo;
import com.valravo.http.JsonHttpClient;
import com.valravo.listener.UcsReason;
import com.valravo.listener.VerificationCodeListener;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

final class CheckCodeTask implements Runnable {

	private final String phone;
	private final Context context;
	private final String verifyCode;
	private final String appid;
	private final String mid;
	private final VerificationCodeListener listener;

	CheckCodeTask(String phone, Context context, String verifyCode, String appid, String mid, VerificationCodeListener listener) {
		
		this.phone = phone;
		this.context = context;
		this.verifyCode = verifyCode;
		this.appid = appid;
		this.mid = mid;
		this.listener = listener;
	}
	
	final public void run() {

		StringBuffer sb = new StringBuffer();

		sb.append("https://mid.ucpaas.com/vfs/verify/version1.1.0/checkcode.do");
        sb.append("?");
        sb.append("phone=" + phone);
        // The mid parameter carries the device identifier from TelephonyManager, or an empty
        // string. The caller's mid field goes into sid further down.
        sb.append("&mid=" + DeviceInfo.getDeviceId2(context));
        sb.append("&sv=120");
        
        boolean issimulator = false;
		// This is an exact, case-sensitive match of the model name against three emulator names.
		// Any other model, including variants of these names, sends issimulator=0.
		if (Build.MODEL.equals("generic")
				|| Build.MODEL.equals("sdk")
				|| Build.MODEL.equals("google_sdk")) {
			issimulator = true;
		}
        sb.append("&issimulator=" + (issimulator ? 1 : 0));
        // Values are appended without URL encoding, so they must not contain & or = if the query
        // is to stay intact.
        sb.append("&verifycode=" + verifyCode);
        sb.append("&appid=" + appid);
        sb.append("&sid=" + mid);
        // WiFi mac address
        sb.append("&mac=" + DeviceInfo.getMacAddress(context));

        try {

        	// 日志中隐藏验证码
        	Log.v(VerificationCode.TAG, "DO_VERIFICATION_CODE_RUL:" + sb.toString().replace("&verifycode=" + verifyCode, "&verifycode=***"));
            JSONObject result = JsonHttpClient.requestJson(sb);
            
            if (result != null) {
            	Log.v(VerificationCode.TAG, "DO_VERIFICATION_CODE_RESULT:" + result.toString());
            	// getInt throws JSONException if "result" is missing or not numeric, which lands
            	// in the JSON catch and reports 300003.
            	switch (result.getInt("result")) {  
            		// 校验成功
	            	case 0:
	            		// On success the message is the response's "sign" string, or empty when
	            		// that field is absent.
	            		if (listener != null) listener.onVerificationCode(-1, 
	            				new UcsReason(300250).setMsg(result.has("sign") ? result.getString("sign") : ""));
	            		break;
	            	// 开发者账号无效
	            	case 1:
	            		if (listener != null) listener.onVerificationCode(-1, new UcsReason(300251).setMsg("Developers account is invalid"));
	            		break;
	            	// 验证码错误
	            	case 2:
	            		if (listener != null) listener.onVerificationCode(-1, new UcsReason(300252).setMsg("Verification code error"));
	            		break;
	            	// 验证码过期
	            	case 3:
	            		if (listener != null) listener.onVerificationCode(-1, new UcsReason(300253).setMsg("Verification code expired"));
	            		break;
	            	// 30秒内，重复请求
	            	case 4:
	            		if (listener != null) listener.onVerificationCode(-1, new UcsReason(300254).setMsg("30 seconds, repeat request"));
	            		break;
	            	// 签名错误
	            	case 5:
	            		if (listener != null) listener.onVerificationCode(-1, new UcsReason(300255).setMsg("Signature error"));
	            		break;
	            	// 手机号无效
	            	case 6:
	            		if (listener != null) listener.onVerificationCode(-1, new UcsReason(300256).setMsg("Mobile phone number is invalid"));
	            		break;
	            	default:
	            		// Any other value, for example 7, gives 300261 with the message "Unknown
	            		// result 7".
	            		if (listener != null) listener.onVerificationCode(-1, new UcsReason(300261).setMsg("Unknown result " + result.getInt("result")));
	            		break;
	            }
            } else {
            	// A null response reports 300258, separate from a parse failure.
            	if (listener != null) listener.onVerificationCode(-1, new UcsReason(300258).setMsg("response json is null"));
            }

        } catch (IOException io) {
            io.printStackTrace();
            Log.v(VerificationCode.TAG, "DO_VERIFICATION_CODE_ERROR_IO:" + io.toString());
            // This covers a network or HTTP failure from requestJson. The message is the
            // exception's toString.
            if (listener != null) listener.onVerificationCode(-1, new UcsReason(300001).setMsg(io.toString()));
        } catch (JSONException json) {
        	json.printStackTrace();
        	Log.v(VerificationCode.TAG, "DO_VERIFICATION_CODE_ERROR_JSON:" + json.toString());
        	if (listener != null) listener.onVerificationCode(-1, new UcsReason(300003).setMsg(json.toString()));
		}
	}
}
