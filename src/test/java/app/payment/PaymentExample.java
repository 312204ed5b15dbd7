/*
 * Plays both the calling app and Android. It saves an order with doPayment, runs the started
 * checkout until it finishes, then routes the result to the caller, which prints every extra. The
 * order values come from system properties with defaults, and the local gateway is stopped at the
 * end.
 */
package app.payment;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import app.R;
import app.sdk.PaymentSdk;

import gateway.GatewayStub;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The README's start: a calling app pays for an order, given by -DappId, -DorderId and
 * -DorderAmount, against the stand-in gateway, and prints the result it gets back.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentExample {

  /** The calling app's screen. */
  public static class CallerActivity extends Activity {
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      System.out.println("requestCode = " + requestCode + ", resultCode = " + resultCode);
      // Sorting the keys keeps the printed lines in a fixed order.
      for (String key : new TreeSet<>(data.getExtras().keySet())) {
        System.out.println(key + " = " + data.getStringExtra(key));
      }
    }
  }

  @Test public void pay() throws Exception {
    GatewayStub gateway =
        GatewayStub.start(RuntimeEnvironment.getApplication().getString(R.string.gateway_prod));
    Map<String, String> order = new HashMap<>();
    // Only appId, orderId and orderAmount are set, each of which can be overridden with -D.
    order.put("appId", System.getProperty("appId", "demo-app"));
    order.put("orderId", System.getProperty("orderId", "ORDER-1"));
    order.put("orderAmount", System.getProperty("orderAmount", "100.00"));
    CallerActivity caller = Robolectric.buildActivity(CallerActivity.class).setup().get();
    PaymentSdk.doPayment(caller, order);

    // What Android does: start the checkout, then hand its result back to the caller.
    ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
    CheckoutActivity checkout =
        Robolectric.buildActivity(CheckoutActivity.class, started.intent).setup().get();
    // No status is ever set on the gateway, so this waits through the verify retries until the
    // payment is cancelled, as CheckoutActivityTest shows.
    CheckoutActivityTest.await(checkout::isFinishing);
    // Robolectric matches started.intent to its request code, so onActivityResult sees
    // REQUEST_CODE.
    shadowOf(caller).receiveResult(started.intent, shadowOf(checkout).getResultCode(),
        shadowOf(checkout).getResultIntent());
    gateway.stop();
  }
}
