/*
 * Runs a payment through three server calls (create order, repeated verification and cancel) on
 * top of PaymentActivity, and turns each outcome into an activity result. createOrder sends the
 * order, and orderListener stores the returned transaction id and token in the shared params map
 * before handing the response to the subclass through onOrderCreated. verifyPayment sends one
 * verify request, and verifyListener either reports a final status through onPaymentComplete or
 * schedules another call while state stays VERIFY. onPaymentComplete finishes directly for success
 * or failure statuses and otherwise goes through cancelPayment, which ends in finishAsCancelled.
 * One progress dialog, loader, is shared by every step and is dropped by hideLoader.
 */
package app.payment;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.data.local.prefs.PaymentSession;
import app.data.remote.api.CancelRequest;
import app.data.remote.api.CreateOrderRequest;
import app.data.remote.api.ErrorCallback;
import app.data.remote.api.SuccessCallback;
import app.data.remote.api.VerifyRequest;
import app.sdk.PaymentSdk;
import app.utils.Logger;
import app.utils.OrderUtils;
import app.utils.types.AnalyticsEvent;
import app.utils.types.TxStatus;

import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class extends the base PaymentActivity class
 * <p>
 * Client request flow is handled here
 * <ol>Create Order Request</ol>
 * <ol>Verify transaction Status</ol>
 * <ol>Cancel transaction</ol>
 */
public abstract class BasePaymentActivity extends PaymentActivity {

  /**
   * Different indicators of the request flow
   */
  public enum Phase {
    CREATE,
    OPEN,
    /**
     * The delayed retry in verifyListener calls verifyPayment again only while state equals this
     * value, so any move to FINISHED stops the polling.
     */
    VERIFY,
    CANCEL,
    FINISHED
  }

  // saved with the instance state
  public boolean paymentInProgress;
  /**
   * Shared progress dialog: showLoader creates it on first use, and hideLoader sets it back to
   * null in every case, so the next showLoader builds a fresh dialog.
   */
  public ProgressDialog loader;

  public final String tag = getClass().getName();
  /**
   * Counts non-final verify responses; once it reaches 5, the next response is accepted as final
   * whatever its txStatus.
   */
  public int retryCount;
  /**
   * Indicates the phase in which the payment process by the sdk is for the current request
   */
  public Phase state = null;

  /**
   * Shared by createOrder and verifyPayment for request errors; either way the payment ends as
   * FAILED with a generic message, and the error is logged under the verify-failure event.
   */
  public ErrorCallback failureListener = new ErrorCallback() {
    @Override public void onError(String error) {
      hideLoader();
      clearPaymentInProgress();
      analytics.logWithDetails(AnalyticsEvent.VERIFY_TRANSACTION_FAILURE, toString(),
          Collections.singletonMap("failure_message", error));
      finishWithFailure("Unable to process request.", false);
    }
  };

  /**
   * Handles the create-order reply: the transaction id and token are copied into params, so later
   * verify and cancel requests send them, and then onOrderCreated continues; any other status
   * finishes with the server's message.
   */
  public SuccessCallback orderListener = new SuccessCallback() {
    @Override public void onSuccess(String response) {
      clearPaymentInProgress();
      BasePaymentActivity.this.hideLoader();
      try {
        JSONObject orderResponse = new JSONObject(response);
        // get rather than opt, so a reply without status throws JSONException and ends up in the
        // catch below.
        if (orderResponse.get("status").equals("OK")) {
          Logger.log(tag, "Order created successfully");
          params.put("transactionId", orderResponse.getString("transactionId"));
          params.put("token", orderResponse.getString("jwtToken"));
          analytics.log(AnalyticsEvent.CREATE_ORDER_SUCCESS, toString());
          onOrderCreated(orderResponse);
        } else {
          Logger.log(tag, "Order creation failed");
          String failureMessage = orderResponse.getString("message");
          analytics.logWithDetails(AnalyticsEvent.CREATE_ORDER_FAILURE, toString(),
              Collections.singletonMap("failure_message", failureMessage));
          finishWithFailure(failureMessage, false);
        }
      } catch (Exception e) {
        // Malformed JSON, a missing field, or an exception thrown by onOrderCreated all end here
        // with a generic FAILED result.
        e.printStackTrace();
        analytics.logWithDetails(AnalyticsEvent.CREATE_ORDER_FAILURE, toString(),
            Collections.singletonMap("failure_message", "Unable to process this request"));
        finishWithFailure("Unable to process this request", false);
      }
    }
  };

  /**
   * Handles each verify reply, either passing a final status on or scheduling another verify call
   * after a delay.
   */
  public SuccessCallback verifyListener = new SuccessCallback() {
    @Override public void onSuccess(String response) {
      Logger.log(tag, "On Response payment verification" + response);
      clearPaymentInProgress();
      HashMap<String, String> responseParams = new HashMap<>();
      try {
        JSONObject json = new JSONObject(response);
        // Final statuses are SUCCESS, FAILURE, FAILED and CANCELLED; with retryCount at 5 or more
        // any status counts, e.g. a PENDING sixth reply (retryCount 5) is passed on, and
        // onPaymentComplete then turns it into a cancel request.
        if ((json.get("txStatus").equals(TxStatus.SUCCESS.name())) || (json.get(
            "txStatus").equals(
            TxStatus.FAILURE.name())) || (json.get("txStatus").equals(
            TxStatus.FAILED.name())) || (json.get("txStatus").equals(
            TxStatus.CANCELLED.name())) || (retryCount >= 5)) {
          // Every JSON field is copied as a string, so the whole server reply becomes result
          // extras.
          Iterator<String> it = json.keys();
          while (it.hasNext()) {
            String nextKey = it.next();
            if (nextKey != null) {
              responseParams.put(nextKey, json.get(nextKey).toString());
            }
          }
          BasePaymentActivity.this.hideLoader();
          analytics.log(AnalyticsEvent.VERIFY_TRANSACTION_SUCCESS, toString());
          onPaymentComplete(responseParams);
        } else {
          // retryCount goes up only on a non-final reply, so 5 such replies lead to the catch-all
          // final branch on the sixth.
          retryCount++;
          Logger.log(tag, "paymentVerification retryCount : " + retryCount);
          analytics.log(AnalyticsEvent.VERIFY_TRANSACTION_RETRYING, toString());
          // Handler() with no argument uses the current thread's Looper, so this callback has to
          // run on a thread that has one.
          new Handler().postDelayed(new Runnable() {
            @Override public void run() {
              // Checked again after the 2500 ms delay, so a cancel or finish in between (each sets
              // FINISHED) stops further verify calls.
              if (state == Phase.VERIFY) {
                verifyPayment();
              }
            }
          }, 2500);
        }
      } catch (JSONException e) {
        e.printStackTrace();
        analytics.logWithDetails(AnalyticsEvent.VERIFY_TRANSACTION_FAILURE, toString(),
            Collections.singletonMap("failure_message", e.getMessage()));
        Logger.error(tag, "onResponse(): Error in verification response JSON");
        // Reported as FAILED, which onPaymentComplete finishes directly without a cancel request.
        finishWithFailure("Error in payment verification", false);
      }
    }
  };

  /**
   * Order parameters sent with the verify and cancel requests; createOrder uses its own argument
   * and does not assign this field.
   */
  public CreateOrderRequest.OrderParams orderRequest;
  public boolean loaderDismissed;

  /**
   * Builds a FAILED result with the reason as txMsg and the stored order id when there is one;
   * FAILED is a final status, so onPaymentComplete finishes without cancelling.
   */
  public void finishWithFailure(String failureReason, boolean showToast) {
    // This local map hides the params field, so the request params are not returned to the caller.
    HashMap<String, String> params = new HashMap<>();
    String orderId = OrderUtils.getOrderId(prefs);
    if (orderId != null) {
      params.put("orderId", orderId);
    }
    params.put("txMsg", failureReason);
    params.put("txStatus", TxStatus.FAILED.name());
    Logger.log(tag, "failureResponse = " + failureReason);
    if (showToast) {
      showToast(this, "Payment failed.");
    }
    onPaymentComplete(params);
  }

  /**
   * Called by orderListener once the transaction id and token are in params; any exception it
   * throws is caught there and ends the payment as FAILED.
   */
  public abstract void onOrderCreated(JSONObject orderResponse)
      throws NoSuchAlgorithmException, JSONException;

  public void markPaymentInProgress() {
    paymentInProgress = true;
  }

  /**
   * After all the checks and API calls , the Payment information is finally logged and sent to the
   * app and conveys the detail of the finished payment
   */
  public void onPaymentComplete(Map<String, String> txInfo) {
    // Set first so any pending verify retry sees a state other than VERIFY and does nothing.
    this.state = Phase.FINISHED;
    boolean finish = false;
    if (txInfo.containsKey("txStatus")) {
      // Compared ignoring case, and only these three statuses finish here; a CANCELLED reply from
      // verify therefore still sends a cancel request first.
      if (txInfo.get("txStatus").equalsIgnoreCase(TxStatus.SUCCESS.name())
          || txInfo.get("txStatus").equalsIgnoreCase(TxStatus.FAILURE.name())
          || txInfo.get("txStatus").equalsIgnoreCase(TxStatus.FAILED.name())) {
        finish = true;
      }
    }
    if (finish) {
      // logPaymentEvent looks the status up with AnalyticsEvent.valueOf, which is case-sensitive.
      logPaymentEvent(txInfo.get("txStatus"));
      finishWithResult(this, txInfo);
    } else {
      // any other or missing txStatus cancels the payment
      cancelPayment();
    }
  }

  /**
   * Reuses one dialog: it is built on first use, its title and message change only while it is
   * hidden, and nothing happens once the activity is finishing.
   */
  public void showLoader(String title, String msg) {
    Logger.log(tag, "Loader title : " + title + ", msg : " + msg);
    if (!this.isFinishing()) {
      if (loader == null) {
        loader = new ProgressDialog(this);
        loader.setTitle(title);
        loader.setMessage(msg);
        // Not cancelable, so the back key cannot dismiss it while a request runs.
        loader.setCancelable(false);
        loader.setOnDismissListener(new DialogInterface.OnDismissListener() {
          @Override public void onDismiss(DialogInterface dialog) {
            loaderDismissed = false;
          }
        });
      } else {
        if (!loader.isShowing()) {
          loader.setTitle(title);
          loader.setMessage(msg);
        }
      }
      loader.show();
    }
  }

  public void showToast(Context context, String msg) {
    Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
    toast.show();
  }

  public void clearPaymentInProgress() {
    paymentInProgress = false;
  }

  /**
   * Marks the payment in progress and sends one verify request; verifyListener clears the flag and
   * either finishes or schedules the next call, while failureListener ends as FAILED.
   */
  public void verifyPayment() {
    Logger.log(tag, "verifying Payment ....");
    markPaymentInProgress();
    analytics.log(AnalyticsEvent.VERIFY_TRANSACTION_REQUEST, toString());
    try {
      // A dialog error is only logged, so the request still goes out.
      showLoader("Checking", "Please wait while we check the status of your payment.");
    } catch (Exception e) {
      analytics.log(AnalyticsEvent.DLG_EXP_VERIFY, toString());
    }
    new VerifyRequest().verify(
        getApplicationContext(), getStage(), orderRequest, this.params, verifyListener,
        failureListener);
  }

  /**
   * {@inheritDoc}
   */
  @Override public boolean shouldConfirmExit() {
    // A stored value counts as true only when it equals "true" ignoring case; with nothing stored,
    // the default asks for confirmation.
    return Boolean.parseBoolean(prefs.getString("confirmOnExit", "true"));
  }

  /**
   * {@inheritDoc}
   */
  @Override public int getOrientation() {
    // 0 means portrait in applyOrientation; a non-numeric stored value makes parseInt throw
    // NumberFormatException.
    return Integer.parseInt(prefs.getString("orientation", "0"));
  }

  /**
   * {@inheritDoc}
   */
  @Override public void onBackPressed() {
    // Both branches go through cancelPayment, so the server gets a cancel request before the
    // activity finishes as CANCELLED.
    if (shouldConfirmExit()) {
      AlertDialog.Builder alert = new AlertDialog.Builder(this);
      alert.setIcon(android.R.drawable.ic_dialog_alert);
      alert.setTitle("Exiting payment");
      alert.setMessage("Are you sure you want to exit payment?");
      alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
          Logger.log(tag, "onBackPressed");
          cancelPayment();
        }
      });
      // No only closes the dialog, and the payment carries on.
      alert.setNegativeButton("No", null);
      Dialog dialog = alert.create();
      if (!isFinishing()) {
        dialog.show();
      }
    } else {
      Logger.log(tag, "onBackPressed");
      cancelPayment();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override public void onDestroy() {
    // if loader is showing then dismiss the loader
    if (loader != null && loader.isShowing()) {
      hideLoader();// calls dismiss() on loader object
      loader = null;
    }
    super.onDestroy();
  }

  /**
   * {@inheritDoc}
   */
  @Override public void onSaveInstanceState(Bundle outState) {
    // save boolean paymentInProgress
    outState.putBoolean("PAYMENT_IN_PROGRESS", paymentInProgress);
    super.onSaveInstanceState(outState);
  }

  /**
   * {@inheritDoc}
   */
  @Override public void onStart() {
    super.onStart();
  }

  /**
   * {@inheritDoc}
   */
  @Override public void onStop() {
    super.onStop();
    // Because hideLoader nulls loader, the next showLoader after a stop creates a new dialog.
    hideLoader();
  }

  /**
   * {@inheritDoc}
   */
  @Override public String getStage() {
    // Unlike the parent, which reads stage from params, this reads it from the saved preferences
    // and defaults to PROD.
    return prefs.getString("stage", "PROD");
  }

  /**
   * Sends a cancel request for the current order; success and error are handled the same way, both
   * setting FINISHED and finishing as CANCELLED, so a network error still ends the activity.
   */
  public void cancelPayment() {
    try {
      showLoader("", "Please wait...");
    } catch (Exception e) {
      analytics.log(AnalyticsEvent.DLG_EXP_CANCEL, toString());
    }
    analytics.log(AnalyticsEvent.CANCEL_TRANSACTION_REQUEST, toString());
    new CancelRequest().send(this,
        getStage(), orderRequest, this.params, new SuccessCallback() {
          @Override public void onSuccess(String response) {
            Logger.log(tag, response);
            state = Phase.FINISHED;
            analytics.log(AnalyticsEvent.CANCEL_TRANSACTION_SUCCESS, toString());
            hideLoader();
            finishAsCancelled();
          }
        }, new ErrorCallback() {
      @Override public void onError(String error) {
        state = Phase.FINISHED;
        analytics.logWithDetails(AnalyticsEvent.CANCEL_TRANSACTION_FAILURE, toString(),
            Collections.singletonMap("failure_message", error));
        hideLoader();
        finishAsCancelled();
      }
    });
  }

  /**
   * Result holds only txStatus CANCELLED and, when stored, the orderId; request params are not
   * included.
   */
  public void finishAsCancelled() {
    state = Phase.FINISHED;
    logPaymentEvent(TxStatus.CANCELLED.name());
    Logger.log(tag, "message = Unable to process payment.");
    HashMap<String, String> params = new HashMap<>();
    String orderId = OrderUtils.getOrderId(prefs);
    if (orderId != null) {
      params.put("orderId", orderId);
    }
    params.put("txStatus", TxStatus.CANCELLED.toString());
    // The static finishWithResult below reports RESULT_OK, unlike ResponseHandler's version, which
    // maps CANCELLED to RESULT_CANCELED.
    finishWithResult(this, params);
  }

  /**
   * Starts the flow by showing the loader, marking the payment in progress and sending the order;
   * orderListener or failureListener takes over from the response.
   */
  public void createOrder(CreateOrderRequest.OrderParams orderParams) {
    analytics.log(AnalyticsEvent.CREATE_ORDER_REQUEST, toString());
    try {
      showLoader("Initiating Payment", "Please wait...");
    } catch (Exception e) {
      analytics.log(AnalyticsEvent.DLG_EXP_CREATE_ORDER, toString());
    }
    markPaymentInProgress();
    new CreateOrderRequest().send(
        this, getStage(), orderParams, this.params, orderListener, failureListener);
  }

  /**
   * Dismiss errors are swallowed, and the finally block resets loader whether or not the dismiss
   * worked.
   */
  public final void hideLoader() {
    try {
      if (loader != null && loader.isShowing()) {
        loader.dismiss();
      }
    } catch (Exception e) {
      // prevent invalid context issue
    } finally {
      loader = null;
    }
  }

  /**
   * Sends the final parameters back to the calling app as an OK result and finishes the activity.
   */
  public static void finishWithResult(Activity activity, Map<String, String> params) {
    // Each entry becomes a string extra beside a fixed type marker, so callers read the result
    // field by field.
    Intent cfResponseIntent = new Intent();
    cfResponseIntent.putExtra("type", "CashFreeResponse");
    for (Map.Entry<String, String> entry : params.entrySet()) {
      cfResponseIntent.putExtra(entry.getKey(), entry.getValue());
    }
    // RESULT_OK for every status, CANCELLED and FAILED included; the outcome is only in the
    // txStatus extra.
    activity.setResult(Activity.RESULT_OK, cfResponseIntent);

    //clear payment preferences on finishing
    PaymentSession paymentSession = new PaymentSession();
    paymentSession.clear();
    paymentSession.save(activity);

    activity.finish();
    // finish() only schedules teardown, so the activity is still alive when the SDK is closed.
    PaymentSdk.close();
  }

  /**
   * Sets up the action bar and applies the requested orientation to the given activity.
   */
  public static void applyOrientation(AppCompatActivity activity,
      int orientation) {
    // The up button is enabled only on KitKat and later; requireNonNull turns a missing action bar
    // into an exception that is logged and ignored.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      try {
        Objects.requireNonNull(activity.getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
      } catch (Exception ignored) {
        //actionBar might be null
        Logger.log(activity.getClass().getName(), "Action bar not available");
      }
    }
    try {
      // 0 selects portrait and any other value landscape, e.g. 1 and -1 both give landscape.
      activity.setRequestedOrientation(orientation == 0 ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
          : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    } catch (Exception e) {
      // exception while setting orientation
    }
  }

}
