/*
 * Runs the whole checkout in Robolectric against a local GatewayStub listening at the production
 * URL. Each test builds a caller activity, calls doPayment and starts the CheckoutActivity it
 * asked for. It then pumps the main looper while GatewayClient's real request thread talks to the
 * stub. Results are read from the finished activity's result intent, and the stub's status table
 * and received event logs show what reached the gateway.
 */
package app.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.SystemClock;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import app.R;
import app.sdk.PaymentSdk;

import gateway.GatewayStub;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CheckoutActivityTest {

  private GatewayStub gateway;

  @Before public void startGateway() throws Exception {
    gateway = GatewayStub.start(RuntimeEnvironment.getApplication().getString(R.string.gateway_prod));
  }

  @After public void stopGateway() {
    gateway.stop();
  }

  /** Runs the main looper, its clock going on, until done holds. */
  static void await(BooleanSupplier done) throws InterruptedException {
    // Each pass advances the looper clock by 100 ms, so posted retries fire, then sleeps 5 ms of
    // real time for the request thread. After 2000 passes, about 200 s of looper time, the loop
    // fails with "timed out".
    for (int i = 0; !done.getAsBoolean(); i++) {
      assertTrue("timed out", i < 2000);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      Thread.sleep(5);
    }
  }

  /** The calling app's part: doPayment, then the checkout it started. */
  private CheckoutActivity pay(Map<String, String> order) {
    Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
    PaymentSdk.doPayment(caller, order);
    // doPayment only asks for the start; the test builds the activity from that intent itself.
    Intent started = shadowOf(caller).getNextStartedActivityForResult().intent;
    return Robolectric.buildActivity(CheckoutActivity.class, started).setup().get();
  }

  private Intent finished(CheckoutActivity checkout) throws InterruptedException {
    await(checkout::isFinishing);
    // Every test that waits through here, cancellations included, expects RESULT_OK.
    assertEquals(Activity.RESULT_OK, shadowOf(checkout).getResultCode());
    return shadowOf(checkout).getResultIntent();
  }

  private String eventLog() throws InterruptedException {
    await(() -> !gateway.eventLogs.isEmpty());
    // The first event log the stub received.
    return gateway.eventLogs.get(0);
  }

  private CheckoutActivity verifying(Map<String, String> order) throws InterruptedException {
    CheckoutActivity checkout = pay(order);
    // Waits for the phase that onOrderCreated sets, so the order exists at the gateway before the
    // test acts.
    await(() -> checkout.state == BasePaymentActivity.Phase.VERIFY);
    return checkout;
  }

  @Test public void paidOrderReturnsSuccessAndSendsItsEventLog() throws Exception {
    CheckoutActivity checkout = pay(PaymentActivityTest.order());
    // The stub knows the order once it has been created; marking it paid then lets the next verify
    // answer SUCCESS.
    await(() -> gateway.status("A1") != null);
    gateway.setStatus("A1", "SUCCESS");
    Intent result = finished(checkout);
    assertEquals("SUCCESS", result.getStringExtra("txStatus"));
    assertEquals("A1", result.getStringExtra("orderId"));
    assertEquals("10.00", result.getStringExtra("orderAmount"));
    assertEquals("Transaction success", result.getStringExtra("txMsg"));
    String eventLog = eventLog();
    assertTrue(eventLog, eventLog.contains("CREATE_ORDER_SUCCESS"));
    assertTrue(eventLog, eventLog.contains("\"event\":\"SUCCESS\""));
  }

  @Test public void unpaidOrderIsPolledEvery2500msThenCancelledAfterTheFifthRetry()
      throws Exception {
    long start = SystemClock.uptimeMillis();
    CheckoutActivity checkout = pay(PaymentActivityTest.order());
    assertEquals("CANCELLED", finished(checkout).getStringExtra("txStatus"));
    // Five retries 2500 ms apart need at least 12500 ms on the looper clock, which await advances.
    assertTrue(SystemClock.uptimeMillis() - start >= 5 * 2500);
    assertEquals("CANCELLED", gateway.status("A1"));
    String eventLog = eventLog();
    // Splitting counts occurrences: six requests are the first verify plus five retries, after
    // which the payment is cancelled.
    assertEquals(6, eventLog.split("VERIFY_TRANSACTION_REQUEST").length - 1);
    assertEquals(5, eventLog.split("VERIFY_TRANSACTION_RETRYING").length - 1);
  }

  @Test public void orderRefusedByTheGatewayFailsWithItsMessage() throws Exception {
    Map<String, String> order = PaymentActivityTest.order();
    // A zero amount makes the create answer carry the refusal message that becomes txMsg.
    order.put("orderAmount", "0");
    Intent result = finished(pay(order));
    assertEquals("FAILED", result.getStringExtra("txStatus"));
    assertEquals("orderAmount must be positive", result.getStringExtra("txMsg"));
    assertEquals("A1", result.getStringExtra("orderId"));
  }

  @Test public void gatewayDownFails() throws Exception {
    // With nothing listening, the post fails with an IOException and onError reports it.
    gateway.stop();
    Intent result = finished(pay(PaymentActivityTest.order()));
    assertEquals("FAILED", result.getStringExtra("txStatus"));
    assertEquals("Unable to process request.", result.getStringExtra("txMsg"));
  }

  @Test public void verifyAnswerWithoutTxStatusFails() throws Exception {
    CheckoutActivity checkout = verifying(PaymentActivityTest.order());
    // Calls the listener directly with an answer that lacks txStatus, instead of waiting for a
    // real one.
    checkout.verifyListener.onSuccess("{\"status\":\"ERROR\"}");
    Intent result = finished(checkout);
    assertEquals("FAILED", result.getStringExtra("txStatus"));
    assertEquals("Error in payment verification", result.getStringExtra("txMsg"));
  }

  @Test public void backConfirmedWithYesCancelsAtTheGateway() throws Exception {
    CheckoutActivity checkout = verifying(PaymentActivityTest.order());
    // Back opens the exit dialog, whose Yes button is pressed next.
    checkout.onBackPressed();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
        .performClick();
    assertEquals("CANCELLED", finished(checkout).getStringExtra("txStatus"));
    assertEquals("CANCELLED", gateway.status("A1"));
  }

  @Test public void backWithoutConfirmOnExitCancelsAtOnce() throws Exception {
    Map<String, String> order = PaymentActivityTest.order();
    // With confirmation off, back needs no dialog.
    order.put("confirmOnExit", "false");
    CheckoutActivity checkout = verifying(order);
    checkout.onBackPressed();
    assertEquals("CANCELLED", finished(checkout).getStringExtra("txStatus"));
    assertEquals("CANCELLED", gateway.status("A1"));
  }

  @Test public void actionBarShowsHomeAsUpAndOrientationIsApplied() {
    Map<String, String> order = PaymentActivityTest.order();
    // The test expects "1" to give landscape.
    order.put("orientation", "1");
    CheckoutActivity checkout = pay(order);
    assertTrue((checkout.getSupportActionBar().getDisplayOptions()
        & ActionBar.DISPLAY_HOME_AS_UP) != 0);
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, checkout.getRequestedOrientation());
  }
}
