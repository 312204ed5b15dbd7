/*
 * Its text is "HTTP " with the status and body, or the IOException's own text.
 */
package app.data.remote.api;

/**
 * Gets the reason a request failed: no connection, or an error status from the gateway. Called on
 * the main thread.
 */
public interface ErrorCallback {
  void onError(String error);
}
