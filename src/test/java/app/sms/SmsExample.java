/*
 * Runs a small activity through the SmsDetector interface. On create it registers and requests
 * consent. When the consent screen returns OK under request 1021, it prints the code taken from
 * the shared message and unregisters. The test plays Play services and the user by hand.
 */
package app.sms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The README's SMS example: a payment screen reads the one-time code from the SMS (-Dsms) that
 * the user agrees to share.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsExample {

  /** A payment screen asking for the code. */
  public static class OtpActivity extends AppCompatActivity {
    /**
     * Typed as the interface, so the activity relies only on register, requestConsent, extractCode
     * and unregister.
     */
    private final SmsDetector sms = new SmsConsentHelper();

    @Override protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      sms.register(this);
      sms.requestConsent(this);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      if (requestCode == 1021 && resultCode == RESULT_OK) {
        // With the default message this prints "code = 482913"; a message without exactly six
        // digits in a row prints an empty code.
        System.out.println("code = " + sms.extractCode(6, data.getExtras()));
        sms.unregister(this);
      }
    }
  }

  @Test public void readCode() {
    OtpActivity activity = Robolectric.buildActivity(OtpActivity.class).setup().get();
    // Play services' part: the retriever broadcast, then the user shares the message.
    SmsConsentHelperTest.retrieved(activity, CommonStatusCodes.SUCCESS, new Intent("consent"));
    ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
    // The explicit check gives a clear message when nothing, or the wrong request, was started.
    if (consent == null || consent.requestCode != 1021) {
      throw new AssertionError("the consent screen was not opened for request 1021");
    }
    // Returning RESULT_OK with the message triggers onActivityResult and the print.
    shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK,
        new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE,
            System.getProperty("sms", "Your one-time code is 482913. It expires in 10 minutes.")));
  }
}
