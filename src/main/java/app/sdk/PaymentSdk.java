/*
 * Hands a payment to CheckoutActivity through the shared PaymentSession rather than through intent
 * extras. It also owns the lazily created request thread that every GatewayClient post runs on.
 */
package app.sdk;

import android.app.Activity;
import android.content.Intent;

import app.data.local.prefs.PaymentSession;
import app.payment.CheckoutActivity;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONObject;

/**
 * Entry point for the calling app. The result of a payment comes back to the calling activity's
 * onActivityResult with REQUEST_CODE.
 */
public class PaymentSdk {

  public static final int REQUEST_CODE = 9919;

  /** The settings that BasePaymentActivity reads from the session rather than from params. */
  private static final String[] SETTINGS = {"stage", "orientation", "confirmOnExit"};

  /**
   * Null until requests() first runs, and null again after close().
   */
  private static ExecutorService requests;

  /**
   * Saves the order params into the session and starts the checkout for a result.
   */
  public static void doPayment(Activity activity, Map<String, String> params) {
    PaymentSession session = new PaymentSession();
    // Loading first keeps earlier saved values, because save rewrites the whole file from the map.
    session.load(activity);
    session.putString("params", new JSONObject(params).toString());
    // Settings are stored twice: inside the params JSON and again as their own session keys.
    for (String setting : SETTINGS) {
      if (params.containsKey(setting)) {
        session.putString(setting, params.get(setting));
      }
    }
    session.save(activity);
    activity.startActivityForResult(new Intent(activity, CheckoutActivity.class), REQUEST_CODE);
  }

  /**
   * The thread the gateway requests of the running payment run on.
   */
  public static synchronized ExecutorService requests() {
    if (requests == null) {
      // A single thread means gateway calls run one at a time, in the order they were submitted.
      requests = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override public Thread newThread(Runnable runnable) {
          Thread thread = new Thread(runnable, "payment-requests");
          // A daemon thread, so an idle request thread does not keep the JVM from exiting.
          thread.setDaemon(true);
          return thread;
        }
      });
    }
    return requests;
  }

  /**
   * Ends the running payment's request thread once the requests already sent are done.
   */
  public static synchronized void close() {
    if (requests != null) {
      requests.shutdown();
      // The next requests() call builds a fresh executor.
      requests = null;
    }
  }
}
