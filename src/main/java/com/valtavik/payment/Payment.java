/*
 * Parses a JSON product description and opens the Downjoy payment dialog with it, then turns the
 * dialog's status into one of the inherited purchase callbacks that report back to Lua. pay must
 * run first, because it stores the Lua callback id in the shared static slot in paymentBase before
 * posting the SDK call to the activity's handler.
 */
package com.valtavik.payment;

import android.util.Log;

import com.valtavik.texaspoker.GameActivity;
import com.downjoy.CallbackListener;
import com.downjoy.Downjoy;

import org.json.JSONException;
import org.json.JSONObject;

public class Payment extends paymentBase {
	private static String TAG = "payment";
	static boolean isInit = false;
	protected static Downjoy downjoy = Downjoy.getInstance();

	/**
	 * The keys item_name, item_dsc, user_id, user_name and item_price are required. If any is
	 * missing, getString or getDouble throws, the catch below only prints it, no dialog opens and
	 * no Lua callback fires.
	 */
	protected static void doSdkPay(String orderID, String productInfo) {
		Log.e(TAG, "=======doSdkPay=== productInfo " + productInfo);
		try {
			JSONObject billinfo = new JSONObject(productInfo);
			String productName = billinfo.getString("item_name");
			String body = billinfo.getString("item_dsc");
			String extension = "";
			String zoneId = "1";
			String zoneName = "001";
			String roleId = billinfo.getString("user_id");
			String roleName = billinfo.getString("user_name");
			float money = (float) billinfo.getDouble("item_price");
			downjoy.openPaymentDialog(GameActivity.activity, money, productName, body, orderID, extension, zoneId,
					zoneName, roleId, roleName, new CallbackListener<String>() {

						@Override
						public void callback(int status, String data) {
							Log.e(TAG, "====payment==== status" + status + " data " + data);
							// 2000: success, 2001: failure, 2002: cancelled
							if (status == 2000) {
								onPurchaseSuccess("");
							} else if (status == 2001) {
								onPurchaseFailed("");
							} else if (status == 2002) {
								onPurchaseCancel("");
							}
						}
					});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	static void pay(final String orderID, final String productInfo, int funcId) {
		// The id is one static slot, so a second pay call before the first result arrives replaces
		// the id that the earlier purchase's result will use.
		setFuncID(funcId);
		GameActivity.activity.getHandler().post(new Runnable() {
			@Override
			public void run() {
				doSdkPay(orderID, productInfo);
			}
		});
	}

}
