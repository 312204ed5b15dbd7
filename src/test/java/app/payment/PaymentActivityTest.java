/*
 * Tests the checks PaymentActivity makes on the saved order, with no network: missing params,
 * repeated orders and the exit dialog. Each outcome is read back through the result code and
 * intent.
 */
package app.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import app.sdk.PaymentSdk;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaymentActivityTest {

  /**
   * The message expected whenever the activity gives up with PENDING.
   */
  private static final String SDK_ERROR = "internal-sdk-error - Something went wrong. Please check"
      + " the txn status using our backend API.";

  /** Saves the order as the calling app does, then starts PaymentActivity on its own. */
  static PaymentActivity launch(Map<String, String> order) {
    // Null skips doPayment, so no params are saved for this launch.
    if (order != null) {
      PaymentSdk.doPayment(Robolectric.buildActivity(Activity.class).setup().get(), order);
    }
    // Built without an intent, since the order reaches the activity through the session.
    return Robolectric.buildActivity(PaymentActivity.class).setup().get();
  }

  static Map<String, String> order() {
    Map<String, String> order = new HashMap<>();
    order.put("appId", "app-1");
    order.put("orderId", "A1");
    order.put("tokenData", "t");
    order.put("orderAmount", "10.00");
    return order;
  }

  private static void assertResult(Activity activity, int code, String txStatus, String txMsg) {
    assertTrue(activity.isFinishing());
    assertEquals(code, shadowOf(activity).getResultCode());
    Intent result = shadowOf(activity).getResultIntent();
    assertEquals(txStatus, result.getStringExtra("txStatus"));
    assertEquals(txMsg, result.getStringExtra("txMsg"));
  }

  @Test public void noParamsFinishesPendingWithTheSdkError() {
    assertResult(launch(null), Activity.RESULT_OK, "PENDING", SDK_ERROR);
  }

  @Test public void newOrderDefaultsToInrAndIsRememberedSoTheSameOrderAgainIsPending() {
    PaymentActivity first = launch(order());
    assertFalse(first.isFinishing());
    // The order had no orderCurrency, so the activity filled in INR.
    assertEquals("INR", first.params.get("orderCurrency"));
    assertEquals("A1", first.prefs.getString("lastOrderID", null));
    assertEquals("t", first.prefs.getString("lastTokenData", null));

    // The orderId and tokenData match the remembered ones, so the second launch ends PENDING at
    // once.
    assertResult(launch(order()), Activity.RESULT_OK, "PENDING", SDK_ERROR);
  }

  @Test public void exitDialogYesCancelsAndNoKeepsThePaymentOpen() {
    PaymentActivity activity = launch(order());
    activity.onBackPressed();
    activity.exitDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    // Runs the dialog's posted work before the activity is checked.
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(activity.isFinishing());

    activity.onBackPressed();
    activity.exitDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // Cancelling here returns RESULT_CANCELED, while CheckoutActivityTest sees its cancellations
    // as RESULT_OK.
    assertResult(activity, Activity.RESULT_CANCELED, "CANCELLED", null);
    assertEquals("A1", shadowOf(activity).getResultIntent().getStringExtra("orderId"));
  }

  @Test public void withoutConfirmOnExitBackCancelsAtOnce() {
    Map<String, String> order = order();
    order.put("confirmOnExit", "false");
    PaymentActivity activity = launch(order);
    activity.onBackPressed();
    // No looper run is needed here: onBackPressed sets the result itself.
    assertResult(activity, Activity.RESULT_CANCELED, "CANCELLED", null);
  }
}
