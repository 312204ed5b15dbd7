/*
 * Receives the raw response body, unparsed, for any status below 400.
 */
package app.data.remote.api;

/**
 * Gets the gateway's answer, on the main thread.
 */
public interface SuccessCallback {
  void onSuccess(String response);
}
