/*
 * Reports purchase results to one Lua function whose id is held in a single static slot. Each
 * result method posts a runnable to the GL thread. That runnable calls the Lua function with a
 * JSON string holding a result code and the message, then releases the function. The slot is read
 * when the runnable runs, not when it is posted, so setFuncID must come before the result.
 * Afterwards the slot still holds the released id until a new one is set.
 */
package com.valtavik.payment;

import com.valtavik.texaspoker.GameActivity;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class paymentBase {
	/**
	 * Zero until setFuncID is called; every result method reads this same value.
	 */
	private static int paycallbackFuncId = 0;

	protected static void setFuncID(int funcid) {
		paycallbackFuncId = funcid;
	}

	/**
	 * These codes are sent as strings in the result field, from "0" for success up to "5" for
	 * processing.
	 */
	private static final String pay_success = "0";
	private static final String pay_failure = "1";
	private static final String pay_cancel = "2";
	private static final String pay_tokenInVaild = "3";
	private static final String pay_loginInVaild = "4";
	private static final String pay_processing = "5";

	public static void onPurchaseSuccess(final String msg) {
		// The Lua bridge calls are made on the GL thread instead of the caller's thread, for
		// example the payment SDK's callback thread.
		GameActivity.activity.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				Cocos2dxLuaJavaBridge.callLuaFunctionWithString(paycallbackFuncId, getResult(pay_success, msg));
				// The function is released right after its one call, so each id set by setFuncID
				// serves one result. The next purchase needs a fresh id.
				Cocos2dxLuaJavaBridge.releaseLuaFunction(paycallbackFuncId);
			}
		});

	}

	public static void onPurchaseCancel(final String msg) {
		GameActivity.activity.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				Cocos2dxLuaJavaBridge.callLuaFunctionWithString(paycallbackFuncId, getResult(pay_cancel, msg));
				Cocos2dxLuaJavaBridge.releaseLuaFunction(paycallbackFuncId);
			}
		});

	}

	public static void onPurchaseFailed(final String msg) {
		GameActivity.activity.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				Cocos2dxLuaJavaBridge.callLuaFunctionWithString(paycallbackFuncId, getResult(pay_failure, msg));
				Cocos2dxLuaJavaBridge.releaseLuaFunction(paycallbackFuncId);
			}
		});

	}

	public static void onPurchaseTokenInvaild(final String msg) {
		GameActivity.activity.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				Cocos2dxLuaJavaBridge.callLuaFunctionWithString(paycallbackFuncId, getResult(pay_tokenInVaild, msg));
				Cocos2dxLuaJavaBridge.releaseLuaFunction(paycallbackFuncId);
			}
		});
	}

	public static void onPurchaseLoginInvaild(final String msg) {
		GameActivity.activity.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				Cocos2dxLuaJavaBridge.callLuaFunctionWithString(paycallbackFuncId, getResult(pay_loginInVaild, msg));
				Cocos2dxLuaJavaBridge.releaseLuaFunction(paycallbackFuncId);
			}
		});
	}

	public static void onPurchaseProcessing(final String msg) {
		GameActivity.activity.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				Cocos2dxLuaJavaBridge.callLuaFunctionWithString(paycallbackFuncId, getResult(pay_processing, msg));
				Cocos2dxLuaJavaBridge.releaseLuaFunction(paycallbackFuncId);
			}
		});
	}

	/**
	 * Builds an object with two string fields. For example, getResult("2", "") gives an object
	 * whose result is "2" and whose msg is the empty string.
	 */
	public static String getResult(String type, String msg) {
		JSONObject result = new JSONObject();
		try {
			result.put("result", type);
			result.put("msg", msg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result.toString();
	}
}
