/*
 * Sends the same form as CancelRequest, the order fields plus transactionId and token, to the
 * verify path; CheckoutActivityTest expects it to repeat while an order stays unpaid.
 */
package app.data.remote.api;

import android.content.Context;

import java.util.Map;

/**
 * Asks the gateway for the status of the created order. The answer carries txStatus with the
 * order's fields.
 */
public class VerifyRequest {

  public void verify(Context context, String stage, CreateOrderRequest.OrderParams orderParams,
      Map<String, String> params, SuccessCallback onSuccess, ErrorCallback onError) {
    GatewayClient.post(context, stage, "order/verify",
        GatewayClient.transactionForm(orderParams, params), onSuccess, onError);
  }
}
