/*
 * Contract for registering, asking consent for, and reading a numeric code from an incoming SMS.
 */
package app.sms;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public interface SmsDetector {
  String extractCode(int length,Bundle data);
  void requestConsent(Activity context);
  void unregister(Context context);
  void register(Context context);
}
