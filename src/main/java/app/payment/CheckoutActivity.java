/*
 * Moves the state field through CREATE, VERIFY and CANCEL, setting each phase before the step it
 * starts.
 */
package app.payment;

import android.os.Bundle;

import app.data.remote.api.CreateOrderRequest;

import org.json.JSONObject;

/**
 * The payment screen that PaymentSdk.doPayment starts: after PaymentActivity's checks it creates
 * the order with the gateway, then verifies it.
 */
public class CheckoutActivity extends BasePaymentActivity {

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    applyOrientation(this, getOrientation());
    // The superclass may already have finished the activity, as PaymentActivityTest shows for
    // missing or repeated orders; in that case no order is created.
    if (!isFinishing()) {
      state = Phase.CREATE;
      orderRequest = new CreateOrderRequest.OrderParams(params);
      createOrder(orderRequest);
    }
  }

  @Override public void onOrderCreated(JSONObject orderResponse) {
    state = Phase.VERIFY;
    verifyPayment();
  }

  /**
   * Leaves VERIFY first, so that a posted verify retry is dropped.
   */
  @Override public void cancelPayment() {
    state = Phase.CANCEL;
    super.cancelPayment();
  }
}
