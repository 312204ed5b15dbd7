/*
 * Builds the result intent that ends a payment and returns it to the calling activity, adding the
 * stored order id when the caller gave none. Each handler picks a txStatus (the given one,
 * CANCELLED, FAILED or PENDING) and passes the map to finishWithResult, which copies every entry
 * into the intent, picks the result code, clears the stored session and finishes the activity.
 */
package app.payment;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import app.data.local.prefs.PaymentSession;
import app.sdk.PaymentSdk;
import app.utils.OrderUtils;
import app.utils.types.TxStatus;

import java.util.HashMap;
import java.util.Map;

/**
 * The finalised parameters are sent to the App
 */
public class ResponseHandler {

  public void handleResponse(Activity activity, Map<String, String> data) {
    // No data or no txStatus is reported as FAILED with the default message.
    if (data == null || !data.containsKey("txStatus")) {
      Log.d("CFResponseHandler", "Payment failed");
      handleFailure(activity, null);
    } else {
      Log.d("CFResponseHandler", "Payment " + data.get("txStatus"));
      // data must be mutable, because the stored order id is added to the caller's map.
      if (!data.containsKey("orderId")) {
        String orderId = OrderUtils.getOrderId(new PaymentSession());
        if (orderId != null) {
          data.put("orderId", orderId);
        }
      }
      finishWithResult(activity, data);
    }
  }

  public void handleCancel(Activity activity) {
    HashMap<String, String> params = new HashMap<>();
    String orderId = OrderUtils.getOrderId(new PaymentSession());
    if (orderId != null) {
      params.put("orderId", orderId);
    }
    params.put("txStatus", TxStatus.CANCELLED.name());
    finishWithResult(activity, params);
  }

  public final void handleFailure(Activity activity, String failureMsg) {
    HashMap<String, String> params = new HashMap<>();
    String orderId = OrderUtils.getOrderId(new PaymentSession());
    if (orderId != null) {
      params.put("orderId", orderId);
    }
    params.put("txStatus", TxStatus.FAILED.name());
    params.put("txMsg",
        (failureMsg == null || failureMsg.isEmpty()) ? "Unable to process your request"
            : failureMsg);
    finishWithResult(activity, params);
  }

  public void handlePending(Activity activity, String failureMsg) {
    HashMap<String, String> params = new HashMap<>();
    PaymentSession prefs = new PaymentSession();
    // Loaded before reading, so the order id comes from the saved session.
    prefs.load(activity);
    String orderId = OrderUtils.getOrderId(prefs);
    if (orderId != null) {
      params.put("orderId", orderId);
    }
    params.put("txStatus", TxStatus.PENDING.name());
    if (failureMsg != null) {
      params.put("txMsg", failureMsg);
    }
    finishWithResult(activity, params);
  }

  public final void finishWithResult(Activity activity, Map<String, String> params) {
    Intent cfResponseIntent = new Intent();
    cfResponseIntent.putExtra("type", "CashFreeResponse");
    for (Map.Entry<String, String> entry : params.entrySet()) {
      cfResponseIntent.putExtra(entry.getKey(), entry.getValue());
    }
    // Only SUCCESS, INCOMPLETE and PENDING give RESULT_OK; CANCELLED, FAILED and any other value
    // give RESULT_CANCELED, and a missing txStatus throws NullPointerException.
    int resultCode = Activity.RESULT_CANCELED;
    if (params.get("txStatus").equalsIgnoreCase(TxStatus.SUCCESS.name())
        || params.get("txStatus").equalsIgnoreCase(TxStatus.INCOMPLETE.name())
        || params.get("txStatus").equalsIgnoreCase(TxStatus.PENDING.name())) {
      resultCode = Activity.RESULT_OK;
    }
    activity.setResult(resultCode, cfResponseIntent);

    //clear payment preferences on finishing
    PaymentSession paymentSession = new PaymentSession();
    paymentSession.clear();
    paymentSession.save(activity);

    activity.finish();
    PaymentSdk.close();
  }
}
