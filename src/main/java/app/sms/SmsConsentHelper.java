/*
 * Implements SmsDetector with the Play services SMS Retriever user-consent API. register attaches
 * smsReceiver for the retrieved-SMS broadcast, and requestConsent starts listening for one
 * message. When the broadcast reports success, the receiver opens the consent screen with request
 * code 1021, and the extras returned from that screen are what extractCode reads the numeric code
 * from.
 */
package app.sms;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.utils.Logger;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsConsentHelper implements SmsDetector {

  private final String TAG = "SMS Detector";

  /** Starts the user consent activity when the SMS retriever broadcast arrives. */
  public final BroadcastReceiver smsReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
        Bundle extras = intent.getExtras();
        // extras and the status are used without null checks, so the broadcast must carry
        // EXTRA_STATUS.
        Status smsRetrieverStatus = (Status) extras.get(SmsRetriever.EXTRA_STATUS);

        switch (smsRetrieverStatus.getStatusCode()) {
          case CommonStatusCodes.SUCCESS:
            // Get consent intent
            Intent consentIntent = extras.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT);
            // The cast only succeeds when onReceive is given an AppCompatActivity context; a
            // missing consent activity is ignored.
            try {
              // Start activity to show consent dialog to user
              ((AppCompatActivity) context).startActivityForResult(
                  consentIntent, 1021);
            } catch (ActivityNotFoundException e) {
            }
            break;
          // A timeout is only logged, and no consent screen is shown.
          case CommonStatusCodes.TIMEOUT:
            // Time out occurred
            Logger.log(TAG, "Unable to read SMS because of timeout");
            break;
        }
      }
    }
  };

  @Override public String extractCode(int length, Bundle data) {
    Logger.log(TAG, "Handling SMS response");
    String message = data.getString(SmsRetriever.EXTRA_SMS_MESSAGE);
    // Matches exactly length digits set off by word boundaries, e.g. length 6 finds 123456 in
    // "code 123456 sent" but nothing inside a 7-digit run; with no match an empty code is
    // returned.
    Pattern p = Pattern.compile("\\b\\d{" + length + "}\\b");
    Matcher m = p.matcher(message);
    String code = "";
    if (m.find()) {
      code = message.substring(m.start(), m.end());
    }
    return code;
  }

  @Override public void requestConsent(Activity context) {
    Logger.log(TAG, "Waiting for user to Approve SMS share");
    // A null sender lets a message from any sender trigger the consent flow.
    SmsRetriever.getClient(context).startSmsUserConsent(null);
  }

  @Override public void unregister(Context context) {
    try {
      // Errors, such as unregistering a receiver that was never registered, are swallowed, so
      // repeated calls do not throw.
      context.unregisterReceiver(smsReceiver);
    } catch (Exception e) {
    }
  }

  @Override public void register(Context context) {
    Logger.log(TAG, "Registering for SMS Detection");
    IntentFilter intentFilter = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
    // Only broadcasts from senders holding the Play services SEND permission reach the receiver.
    context.registerReceiver(smsReceiver, intentFilter,
        "com.google.android.gms.auth.api.phone.permission.SEND", null);
  }
}
