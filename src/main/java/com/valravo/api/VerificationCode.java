package com.valravo.api;

import android.content.Context;

import com.valravo.listener.UcsReason;
import com.valravo.listener.VerificationCodeListener;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SDK接口
 */
public class VerificationCode {
	
	static String TAG = "VERIFICATION_CODE";
	
	/**
	 * 获取验证码
     * @param context            上下文
     * @param sign				 签名
     * @param mid                mid
     * @param appid              appid
     * @param appName            appname
     * @param seconds            seconds
     * @param business           business
     * @param phone              要验证的手机号码
     * @param listener           返回获取验证码结果
	 */
	public static void getVerificationCode(Context context, String sign, String mid, String appid, String appName, int seconds, int business, String phone, VerificationCodeListener listener) {

		// Validation runs on the caller's thread. On failure the listener, if given, is called at
		// once with -1 and no thread is started. The arguments sign, seconds and business are not
		// checked here.
		if (context == null || mid == null || mid.length() <= 0 || appid == null 
				|| appid.length() <= 0 || appName == null || appName.length() <= 0) {
			if (listener != null) listener.onVerificationCode(-1, new UcsReason(300251).setMsg(""));
			return;
		}
		
		Matcher m = null;  
		// The number must be exactly 11 digits, starting with 1 and followed by one of the listed
		// second digits.
		Pattern p = Pattern.compile("^1[134578]\\d{9}$");  
        if (phone != null) {
        	m = p.matcher(phone);  
        }
        // A null phone leaves m null, so it is rejected with 300256 just like a malformed one.
        boolean match = m != null && m.matches();  
        if (!match) {
        	if (listener != null) listener.onVerificationCode(-1, new UcsReason(300256).setMsg(""));
			return;
        }
        
        // 请求验证码
        new Thread(new RequestVerifyTask(phone, appid, context, mid, appName, seconds, business, sign, listener)).start();
	}
	
	/**
	 * 校验验证码
     * @param context            上下文
     * @param phone              要验证的手机号码
     * @param appid              appid
     * @param mid                mid
     * @param verifyCode         用户输入的验证码
     * @param listener           返回验证结果
	 */
	public static void doVerificationCode(Context context, String phone, String verifyCode, String mid,
			String appid, VerificationCodeListener listener) {

		// Only phone, appid and mid are checked here. A null verifyCode or context still reaches
		// the task.
		if (phone == null || phone.length() <= 0 || appid == null || appid.length() <= 0
				|| mid == null || mid.length() <= 0) {
			if (listener != null) listener.onVerificationCode(-1, new UcsReason(300257).setMsg(""));
			return;
		}
		
		// 校验验证码
		new Thread(new CheckCodeTask(phone, context, verifyCode, appid, mid, listener)).start();
	}
}
