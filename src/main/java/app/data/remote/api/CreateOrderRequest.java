/*
 * Copies a fixed set of order fields out of the payment params into OrderParams, then posts them
 * as the create form; cancel and verify later reuse those fields with the transaction added.
 */
package app.data.remote.api;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates the order with the gateway. The answer has status "OK" with transactionId and jwtToken,
 * or another status with a message.
 */
public class CreateOrderRequest {

  public void send(Context context, String stage, OrderParams orderParams,
      Map<String, String> params, SuccessCallback onSuccess, ErrorCallback onError) {
    GatewayClient.post(context, stage, "order/create", orderParams.fields, onSuccess, onError);
  }

  /**
   * The order fields sent to the gateway, taken from the payment params.
   */
  public static class OrderParams {

    private static final String[] FIELDS = {"appId", "orderId", "orderAmount", "orderCurrency",
        "orderNote", "customerName", "customerPhone", "customerEmail", "notifyUrl", "tokenData"};

    final Map<String, String> fields = new HashMap<>();

    public OrderParams(Map<String, String> params) {
      for (String field : FIELDS) {
        // Absent keys stay absent, so the form carries only the fields the caller gave; keys
        // outside FIELDS, such as stage, never reach the gateway.
        if (params.containsKey(field)) {
          fields.put(field, params.get(field));
        }
      }
    }
  }
}
