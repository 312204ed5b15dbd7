/*
 * Posts the order's fields plus the params' transactionId and token to the cancel path, answering
 * on the main thread.
 */
package app.data.remote.api;

import android.content.Context;

import java.util.Map;

/**
 * Cancels the created order at the gateway.
 */
public class CancelRequest {

  public void send(Context context, String stage, CreateOrderRequest.OrderParams orderParams,
      Map<String, String> params, SuccessCallback onSuccess, ErrorCallback onError) {
    GatewayClient.post(context, stage, "order/cancel",
        GatewayClient.transactionForm(orderParams, params), onSuccess, onError);
  }
}
