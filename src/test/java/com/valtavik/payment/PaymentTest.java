/*
 * Checks that Payment.pay opens the Downjoy payment dialog from a product JSON and passes the
 * dialog's status to the Lua function whose id it was given, and that the other purchase results
 * reach Lua with their code and message. Each test launches the game with stored resources, then
 * calls luaCalls once to drop the log lines of the launch. After that, the tests read only new
 * lines under the Downjoy and Cocos2dxLuaJavaBridge tags.
 */
package com.valtavik.payment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.downjoy.Downjoy;
import com.valtavik.texaspoker.GameActivityTest;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    private static final String PRODUCT = "{\"item_name\":\"Chips\",\"item_dsc\":\"1000 chips\","
            + "\"user_id\":\"42\",\"user_name\":\"ann\",\"item_price\":6.5}";

    @Before
    public void launchGame() {
        GameActivityTest.launch();
    }

    /** What Lua got, in order, since the last call. */
    private static List<String> luaCalls() {
        // Runs work queued on the main looper, such as runnables from runOnGLThread, before the
        // logs are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> calls = new ArrayList<>();
        ShadowLog.getLogsForTag("Cocos2dxLuaJavaBridge").forEach(log -> calls.add(log.msg));
        // Clearing makes each call return only what came after the previous one, so the order of
        // calls in a test matters.
        ShadowLog.clear();
        return calls;
    }

    private static long paymentDialogs() {
        shadowOf(Looper.getMainLooper()).idle();
        // The expected line maps PRODUCT's item_name, item_dsc, item_price, user_name and user_id
        // to product, body, money, role name and role id, with zone name 001 and zone id 1.
        return ShadowLog.getLogsForTag("Downjoy").stream()
                .filter(log -> log.msg.equals(
                        "openPaymentDialog order-1: Chips (1000 chips) 6.5 for ann (42) in zone 001 (1)"))
                .count();
    }

    @Test
    public void payReportsEachStatusToLua() {
        luaCalls();
        // With no status set, the dialog answers 2001, which Lua receives as result "1"; the
        // function is then released.
        Payment.pay("order-1", PRODUCT, 7);
        assertEquals(1, paymentDialogs());
        assertEquals(List.of("callLuaFunctionWithString 7 {\"result\":\"1\",\"msg\":\"\"}",
                "releaseLuaFunction 7"), luaCalls());

        // The status set here covers only the next payment: 2000 becomes result "0", and 2002
        // below becomes "2".
        Downjoy.getInstance().answerNextPaymentWith(2000);
        Payment.pay("order-2", PRODUCT, 8);
        assertEquals(List.of("callLuaFunctionWithString 8 {\"result\":\"0\",\"msg\":\"\"}",
                "releaseLuaFunction 8"), luaCalls());

        Downjoy.getInstance().answerNextPaymentWith(2002);
        Payment.pay("order-3", PRODUCT, 9);
        assertEquals(List.of("callLuaFunctionWithString 9 {\"result\":\"2\",\"msg\":\"\"}",
                "releaseLuaFunction 9"), luaCalls());
    }

    @Test
    public void productWithoutPriceOpensNoDialog() {
        luaCalls();
        // Without item_price, no dialog opens and Lua gets nothing, not even a release.
        Payment.pay("order-1", PRODUCT.replace(",\"item_price\":6.5", ""), 7);
        assertEquals(0, paymentDialogs());
        assertEquals(List.of(), luaCalls());
    }

    @Test
    public void otherResultsCarryTheirCodeAndMessage() {
        luaCalls();
        paymentBase.setFuncID(3);
        paymentBase.onPurchaseTokenInvaild("token");
        paymentBase.onPurchaseLoginInvaild("login");
        paymentBase.onPurchaseProcessing(null);
        // A null message leaves the msg key out of the JSON, and the same function id can be
        // called again after each release.
        assertEquals(List.of("callLuaFunctionWithString 3 {\"result\":\"3\",\"msg\":\"token\"}",
                "releaseLuaFunction 3",
                "callLuaFunctionWithString 3 {\"result\":\"4\",\"msg\":\"login\"}",
                "releaseLuaFunction 3",
                "callLuaFunctionWithString 3 {\"result\":\"5\"}",
                "releaseLuaFunction 3"), luaCalls());
    }
}
