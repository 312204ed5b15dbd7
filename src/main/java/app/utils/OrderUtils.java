/*
 * Parses the saved params JSON afresh on each call and reads its orderId.
 */
package app.utils;

import app.data.local.prefs.PaymentSession;

public class OrderUtils {

  /**
   * The orderId of the order saved in the session, or null when there is none.
   */
  public static String getOrderId(PaymentSession session) {
    return session.getParams().get("orderId");
  }
}
