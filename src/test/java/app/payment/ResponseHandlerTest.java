/*
 * Checks how ResponseHandler turns a gateway answer map into the activity's result, using a plain
 * activity with no payment screen.
 */
package app.payment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import app.sdk.PaymentSdk;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResponseHandlerTest {

  /**
   * Built anew for each test, because JUnit creates a fresh instance for every test method.
   */
  private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

  @Test public void nullDataFailsWithTheDefaultMessage() {
    new ResponseHandler().handleResponse(activity, null);
    assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    Intent result = shadowOf(activity).getResultIntent();
    assertEquals("FAILED", result.getStringExtra("txStatus"));
    assertEquals("Unable to process your request", result.getStringExtra("txMsg"));
  }

  @Test public void successIsOkWithTheSessionsOrderIdFilledIn() {
    // Saves the order so the handler can fill in orderId A1 from the session, since data lacks it.
    PaymentSdk.doPayment(activity, PaymentActivityTest.order());
    Map<String, String> data = new HashMap<>();
    // A lower-case status still counts as success.
    data.put("txStatus", "success");
    new ResponseHandler().handleResponse(activity, data);
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    assertEquals("A1", shadowOf(activity).getResultIntent().getStringExtra("orderId"));
  }
}
