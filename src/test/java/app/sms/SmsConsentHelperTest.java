/*
 * Drives SmsConsentHelper by delivering the SMS retriever broadcast by hand to the receivers it
 * registered, then checks which activity was started. The tests cover success, timeout, a foreign
 * action, code extraction, and the order of register and unregister calls.
 */
package app.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class SmsConsentHelperTest {

  private final AppCompatActivity activity =
      Robolectric.buildActivity(AppCompatActivity.class).setup().get();
  private final SmsConsentHelper helper = new SmsConsentHelper();
  /**
   * Compared by identity: the helper must start this very intent.
   */
  private final Intent consent = new Intent("consent");

  /**
   * Play services' part: the retriever broadcast, to each receiver registered for it with the
   * permission Play services holds. Android hands a receiver the activity that registered it,
   * where Robolectric's sendBroadcast would hand it its own ContextImpl, so it is delivered here.
   */
  static void retrieved(AppCompatActivity activity, int statusCode, Intent consent) {
    Intent intent = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION);
    intent.putExtra(SmsRetriever.EXTRA_STATUS, new Status(statusCode));
    intent.putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, consent);
    // Only receivers registered for the retriever action with that permission get the broadcast,
    // matching how Android would deliver it.
    for (ShadowApplication.Wrapper registered
        : shadowOf(activity.getApplication()).getRegisteredReceivers()) {
      if (registered.intentFilter.hasAction(intent.getAction())
          && "com.google.android.gms.auth.api.phone.permission.SEND".equals(
              registered.broadcastPermission)) {
        registered.broadcastReceiver.onReceive(activity, intent);
      }
    }
  }

  @Test public void successOpensTheConsentScreenForRequest1021() {
    helper.register(activity);
    // Consent is requested before the broadcast arrives, the same order SmsExample uses.
    helper.requestConsent(activity);
    retrieved(activity, CommonStatusCodes.SUCCESS, consent);
    ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    assertSame(consent, started.intent);
    // 1021 is the request code that SmsExample's activity checks in onActivityResult.
    assertEquals(1021, started.requestCode);
  }

  @Test public void timeoutOrAnotherActionStartsNothing() {
    helper.register(activity);
    retrieved(activity, CommonStatusCodes.TIMEOUT, consent);
    // Calls the receiver field directly, since retrieved() only sends the retriever action.
    helper.smsReceiver.onReceive(activity, new Intent("other"));
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test public void extractCodeTakesTheFirstRunOfExactlyTheLength() {
    Bundle data = new Bundle();
    // There are two six-digit runs, and the first, 123456, is returned.
    data.putString(SmsRetriever.EXTRA_SMS_MESSAGE, "Code 123456 expires, 654321");
    assertEquals("123456", helper.extractCode(6, data));
    // Seven digits in a row hold no run of exactly six, so the result is the empty string rather
    // than 123456.
    data.putString(SmsRetriever.EXTRA_SMS_MESSAGE, "Code 1234567");
    assertEquals("", helper.extractCode(6, data));
  }

  @Test public void unregisterStopsListeningAndBeforeRegisterOrTwiceDoesNotThrow() {
    // Calling unregister before any register must not throw.
    helper.unregister(activity);
    helper.register(activity);
    helper.unregister(activity);
    helper.unregister(activity);
    // After unregistering, no receiver matches, so nothing is started.
    retrieved(activity, CommonStatusCodes.SUCCESS, consent);
    assertNull(shadowOf(activity).getNextStartedActivity());
  }
}
