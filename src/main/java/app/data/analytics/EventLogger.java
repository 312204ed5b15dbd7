/*
 * Builds one JSON object per payment. The constructor fixes the app, order and package fields and
 * links an events array, and each log call then appends to that array with the current time.
 * Nothing is sent from here; the caller takes toString() once the log is complete.
 */
package app.data.analytics;

import android.content.Context;

import app.utils.types.AnalyticsEvent;

import java.util.Collections;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records the events of one payment with their time; toString() gives the whole log as JSON text,
 * as it is sent to the gateway's analytics endpoint.
 */
public class EventLogger {

  private final JSONObject eventLog = new JSONObject();
  /**
   * The constructor places this array inside eventLog, so entries appended here show up in
   * toString() without being added again.
   */
  private final JSONArray events = new JSONArray();

  public EventLogger(String appId, String sdkVersion, String orderId, Context context,
      String source) {
    try {
      eventLog.put("appId", appId);
      eventLog.put("sdkVersion", sdkVersion);
      eventLog.put("orderId", orderId);
      eventLog.put("source", source);
      eventLog.put("packageName", context.getPackageName());
      eventLog.put("events", events);
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }

  public void log(AnalyticsEvent event, String text) {
    logWithDetails(event, text, Collections.<String, String>emptyMap());
  }

  public void logWithDetails(AnalyticsEvent event, String text, Map<String, String> details) {
    try {
      // Each entry holds the enum constant's name, epoch milliseconds, the text and the details as
      // an object; log() passes an empty map, which gives "details":{}.
      events.put(new JSONObject()
          .put("event", event.name())
          .put("time", System.currentTimeMillis())
          .put("text", text)
          .put("details", new JSONObject(details)));
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override public String toString() {
    return eventLog.toString();
  }
}
