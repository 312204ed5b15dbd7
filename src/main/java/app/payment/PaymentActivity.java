/*
 * Base payment screen that loads the stored payment session, checks that the order it describes
 * has not already been started, and records it as the last started order. onCreate loads prefs,
 * sets the orientation and calls startPayment, which runs processOrder; processOrder ends as
 * PENDING through responseHandler when the params are empty or the same order and token were
 * already started. A back press either asks for confirmation or reports CANCELLED through
 * ResponseHandler, and logPaymentEvent sends the collected analytics log to the server.
 */
package app.payment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.data.analytics.EventLogger;
import app.data.local.prefs.PaymentSession;
import app.data.remote.api.AnalyticsClient;
import app.data.remote.api.ErrorCallback;
import app.utils.Logger;
import app.utils.types.AnalyticsEvent;
import app.utils.types.TxStatus;

import java.util.HashMap;

public class PaymentActivity extends AppCompatActivity {

  public final static String TAG = PaymentActivity.class.getName();
  public PaymentSession prefs;
  public HashMap<String, String> params;
  public EventLogger analytics;
  /**
   * Ends the activity with a result intent; the mapping from status to result code is in
   * ResponseHandler.finishWithResult.
   */
  public ResponseHandler responseHandler = new ResponseHandler();
  public AlertDialog exitDialog;

  public static String getTag() {
    return TAG;
  }

  public boolean shouldConfirmExit() {
    return Boolean.parseBoolean(prefs.getString("confirmOnExit", "true"));
  }

  public void startPayment() {
    processOrder(false);
  }

  /**
   * Initialize pre payment values
   * @param mustStart skips the check for an order that was already started
   */
  public void processOrder(Boolean mustStart) {
    Logger.log(TAG, "Getting values from extras bundle");
    // The field is replaced only when getParams returns a map; if it returns null and the field
    // was never set, the size check below throws NullPointerException.
    HashMap<String, String> params = prefs.getParams();
    if (params != null) {
      this.params = params;
    }

    // Empty params means there are no order details: analytics gets placeholder ids and the
    // activity finishes as PENDING.
    if (this.params.size() == 0) {
      analytics = new EventLogger("not_available", "1.7.28", "not_available", this, "app-sdk");
      analytics.log(AnalyticsEvent.ORDER_DETAILS_EMPTY_ERROR, "internal-sdk-error - Something went wrong. Please check the txn status using our backend API.");
      logPaymentEvent(AnalyticsEvent.PENDING.name());
      responseHandler = new ResponseHandler();
      responseHandler.handlePending(this, "internal-sdk-error - Something went wrong. Please check the txn status using our backend API.");
      return;
    }

    analytics = new EventLogger(this.params.get("appId"), "1.7.28", this.params.get("orderId"), this, this.params.get("source"));
    // Without mustStart, a launch with the same orderId and tokenData as the last recorded order
    // counts as a restart and finishes as PENDING with no new request.
    if (!mustStart && !isNewOrder(this.params)) {
      analytics.log(AnalyticsEvent.ACTIVITY_RESTART_ERROR, "internal-sdk-error - Something went wrong. Please check the txn status using our backend API.");
      logPaymentEvent(AnalyticsEvent.PENDING.name());
      responseHandler = new ResponseHandler();
      responseHandler.handlePending(this, "internal-sdk-error - Something went wrong. Please check the txn status using our backend API.");
      return;
    }

    if (!this.params.containsKey("orderCurrency")) {
      this.params.put("orderCurrency", "INR");
    }

    // Recording the order here makes the next isNewOrder call return false for this same order and
    // token.
    prefs.putString("lastOrderID", this.params.get("orderId"));
    prefs.putString("lastTokenData", this.params.get("tokenData"));
    prefs.save(this);
  }

  public int getOrientation() {
    return Integer.parseInt(prefs.getString("orientation", "0"));
  }

  @Override public void onBackPressed() {
    if (shouldConfirmExit()) {
      showExitDialog();
    } else {
      responseHandler.handleCancel(this);
    }
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Logger.init(this);
    prefs = new PaymentSession();
    prefs.load(this);
    try {
      setRequestedOrientation(
          getOrientation() == 0 ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
              : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    } catch (Exception e) {
      // exception while setting orientation
    }
    startPayment();
  }

  @Override public void onStop() {
    super.onStop();
    if (exitDialog != null && exitDialog.isShowing()) {
      exitDialog.dismiss();
    }
    // Saved on every stop, so values put after the last explicit save are kept.
    prefs.save(this);
  }

  public String getStage() {
    return this.params.containsKey("stage") ? this.params.get("stage") : "PROD";
  }

  public void logPaymentEvent(String message) {
    // valueOf throws IllegalArgumentException when message names no AnalyticsEvent constant;
    // callers pass status names such as CANCELLED or PENDING.
    analytics.log(AnalyticsEvent.valueOf(message), toString());
    String eventLog = analytics.toString();
    HashMap<String, String> inputParams = new HashMap<>();
    inputParams.put("eventLog", eventLog);
    Logger.log(TAG, "Payment events Logged : " + eventLog);
    // Sends the event log and does not wait for a reply; errors are only logged.
    new AnalyticsClient().send(
        getApplicationContext(), getStage(), inputParams, null, new ErrorCallback() {
          @Override public void onError(final String error) {
            Logger.log(getTag(), "Analytics Error: " + error);
          }
        });
  }

  public void showExitDialog() {
    exitDialog = new AlertDialog.Builder(this)
        //set icon
        .setIcon(android.R.drawable.ic_dialog_alert)
        //set title
        .setTitle("Exiting payment")
        //set message
        .setMessage("Are you sure you want to exit payment?")
        //set positive button
        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialogInterface, int which) {
            // handleCancel finishes with a CANCELLED result before the default back handling and
            // the event logging run.
            responseHandler.handleCancel(PaymentActivity.this);
            PaymentActivity.super.onBackPressed();
            analytics.log(AnalyticsEvent.NAV_BACK_EXIT, toString());
            logPaymentEvent(TxStatus.CANCELLED.toString());
          }
        })
        //set negative button
        .setNegativeButton("No", null)
        .create();
    if (!this.isFinishing()) {
      exitDialog.show();
    }
  }

  /**
   * Null params or a missing orderId or tokenData counts as new; otherwise the order is new when
   * either value differs from the one processOrder last stored, e.g. the same orderId with a new
   * tokenData counts as new.
   */
  public final boolean isNewOrder(HashMap<String, String> params) {
    if (params == null || !params.containsKey("orderId") || !params.containsKey(
        "tokenData")) {
      return true;
    }
    String orderId = params.get("orderId");
    String tokenData = params.get("tokenData");
    String lastOrderId = this.prefs.getString("lastOrderID", "");
    String lastTokenData = this.prefs.getString("lastTokenData", "");
    return !lastOrderId.equals(orderId) || !lastTokenData.equals(tokenData);
  }
}
