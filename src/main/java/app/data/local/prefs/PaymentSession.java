/*
 * Holds payment values in one static map; load fills it from a private preferences file and save
 * writes it back, while get and put touch only the map. Callers load before changing anything and
 * save afterwards, because save replaces the file with the map's full contents.
 */
package app.data.local.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import app.utils.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The running payment's values, kept in SharedPreferences. The map is one for the process, so
 * every instance sees what another loaded or cleared. The order params are kept under "params" as
 * JSON text.
 */
public class PaymentSession {

  private static final String PREFS_NAME = "app.payment.session";
  /**
   * Static, so clear() on one instance empties what every other instance sees; the file keeps its
   * copy until the next save.
   */
  private static final Map<String, String> values = new HashMap<>();

  public void load(Context context) {
    Map<String, ?> saved = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getAll();
    values.clear();
    for (Map.Entry<String, ?> entry : saved.entrySet()) {
      // Non-string preferences become text here, so a stored boolean true reads back as "true".
      values.put(entry.getKey(), String.valueOf(entry.getValue()));
    }
  }

  public void save(Context context) {
    // Clearing first means keys removed from the map also vanish from the file, and commit writes
    // before returning.
    SharedPreferences.Editor editor =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear();
    for (Map.Entry<String, String> entry : values.entrySet()) {
      editor.putString(entry.getKey(), entry.getValue());
    }
    editor.commit();
  }

  public void clear() {
    values.clear();
  }

  public String getString(String key, String defaultValue) {
    String value = values.get(key);
    return value == null ? defaultValue : value;
  }

  public void putString(String key, String value) {
    values.put(key, value);
  }

  /**
   * The order params that PaymentSdk.doPayment saved, or an empty map when there are none.
   */
  public HashMap<String, String> getParams() {
    HashMap<String, String> params = new HashMap<>();
    try {
      // With no saved params this parses "{}" and gives an empty map; text that fails to parse is
      // logged and also yields an empty map.
      JSONObject json = new JSONObject(getString("params", "{}"));
      Iterator<String> keys = json.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        params.put(key, json.getString(key));
      }
    } catch (JSONException e) {
      Logger.error("PaymentSession", "Saved params are not valid JSON");
    }
    return params;
  }
}
