/*
 * Static helpers over android.util.Log; until init runs the prefix is empty and tags go out bare.
 */
package app.utils;

import android.content.Context;
import android.util.Log;

/**
 * Writes the sdk's messages to the Android log, each tag prefixed with the host app's package.
 */
public class Logger {

  private static String prefix = "";

  public static void init(Context context) {
    // Package "x.y" with tag "PaymentSession" logs under "x.y/PaymentSession".
    prefix = context.getPackageName() + "/";
  }

  public static void log(String tag, String msg) {
    Log.d(prefix + tag, msg);
  }

  public static void error(String tag, String msg) {
    Log.e(prefix + tag, msg);
  }
}
