/*
 * Posts the given form to the analytics path through GatewayClient; a null onSuccess makes a
 * successful post do nothing.
 */
package app.data.remote.api;

import android.content.Context;

import java.util.Map;

/**
 * Sends a payment's event log to the gateway's analytics endpoint. onSuccess may be null.
 */
public class AnalyticsClient {

  public void send(Context context, String stage, Map<String, String> inputParams,
      SuccessCallback onSuccess, ErrorCallback onError) {
    GatewayClient.post(context, stage, "analytics", inputParams, onSuccess, onError);
  }
}
