/*
 * Sends each request as a URL-encoded form body to a base URL chosen by stage plus a path, on
 * PaymentSdk's single request thread. All network work stays on that thread, and results go back
 * to the main looper through a Handler. Each request posts exactly one callback runnable:
 * onSuccess for a status below 400, onError for a higher status or when the connection throws.
 */
package app.data.remote.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.R;
import app.sdk.PaymentSdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts a form to the payment gateway on PaymentSdk's request thread and calls back on the main
 * thread. A failed connection or an error status calls onError with a message.
 */
final class GatewayClient {

  private GatewayClient() {
  }

  static void post(Context context, String stage, String path, final Map<String, String> form,
      final SuccessCallback onSuccess, final ErrorCallback onError) {
    // "PROD" picks the production base URL; any other stage, null included, picks the test one, so
    // stage "TEST" with path "order/verify" posts to the test base followed by that path.
    final String url = context.getString(
        "PROD".equals(stage) ? R.string.gateway_prod : R.string.gateway_test) + path;
    // Bound to the main looper whatever thread calls post, so callbacks never run on the request
    // thread.
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    PaymentSdk.requests().execute(new Runnable() {
      @Override public void run() {
        String error;
        try {
          HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
          // Connecting may take up to 15 s and each read up to 30 s; going past either throws an
          // IOException, whose text becomes the error.
          connection.setConnectTimeout(15000);
          connection.setReadTimeout(30000);
          connection.setDoOutput(true);
          connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
          OutputStream out = connection.getOutputStream();
          out.write(encode(form).getBytes("UTF-8"));
          out.close();
          final int status = connection.getResponseCode();
          // Error statuses carry their body in the error stream; read() turns a null stream into
          // an empty string.
          final String body = read(status < 400 ? connection.getInputStream()
              : connection.getErrorStream());
          connection.disconnect();
          if (status < 400) {
            mainHandler.post(new Runnable() {
              @Override public void run() {
                if (onSuccess != null) {
                  onSuccess.onSuccess(body);
                }
              }
            });
            return;
          }
          // For example, a 500 with an empty body gives "HTTP 500 ".
          error = "HTTP " + status + " " + body;
        } catch (IOException e) {
          error = e.toString();
        }
        final String message = error;
        mainHandler.post(new Runnable() {
          @Override public void run() {
            onError.onError(message);
          }
        });
      }
    });
  }

  /**
   * The order's fields with the transactionId and token that the created order was given.
   */
  static Map<String, String> transactionForm(CreateOrderRequest.OrderParams order,
      Map<String, String> params) {
    // Works on a copy, so the order's own fields stay unchanged; a missing transactionId or token
    // is stored as null, and encode then drops it.
    Map<String, String> form = new HashMap<>(order.fields);
    form.put("transactionId", params.get("transactionId"));
    form.put("token", params.get("token"));
    return form;
  }

  private static String encode(Map<String, String> form) throws IOException {
    StringBuilder encoded = new StringBuilder();
    for (Map.Entry<String, String> entry : form.entrySet()) {
      // Null values are skipped rather than sent as "null", and the "&" goes before every pair but
      // the first: {a=1, b=x y} gives a=1&b=x+y or b=x+y&a=1, following the map's iteration order.
      if (entry.getValue() != null) {
        encoded.append(encoded.length() == 0 ? "" : "&")
            .append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
            .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
      }
    }
    return encoded.toString();
  }

  private static String read(InputStream in) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    if (in != null) {
      byte[] buffer = new byte[4096];
      for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
        bytes.write(buffer, 0, n);
      }
      in.close();
    }
    return bytes.toString("UTF-8");
  }
}
