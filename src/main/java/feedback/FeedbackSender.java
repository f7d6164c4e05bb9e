package feedback;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;

import com.misaza.cupace.R;

import app.helpers.Prefs;

/** Sends the user to the store listing to rate the app, or to an e-mail to the support address. */
public class FeedbackSender {

    private final Activity activity;
    private final String appName;
    private final String version;
    private final String email;

    public FeedbackSender(Activity activity, String appName, String version, String email) {
        this.activity = activity;
        this.appName = appName;
        this.version = version;
        this.email = email;
    }

    /** Opens the app's store listing: the store app when installed, else its web page. */
    public void rateApp() {
        Prefs.putBoolean(activity, "RATE_APP_DONE", true);
        String packageName = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /** Opens an e-mail to the support address naming the app, its version and the device. */
    public void sendFeedback() {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null));
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.feedback_subject, appName, version));
        intent.putExtra(Intent.EXTRA_TEXT, "\n\n" + Build.MANUFACTURER + " " + Build.MODEL
                + ", Android " + Build.VERSION.RELEASE);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.send_email)));
    }

    /** Counts the calls and asks for a rating on every eachNTimes-th, until the user has rated. */
    public static void showRateDialogIfNeeded(Activity activity, String appName, String version, String email,
                                              int eachNTimes) {
        int count = (Integer) Prefs.getPreference(activity, "RATE_DIALOG_COUNTER", 0) + 1;
        Prefs.putPreference(activity, "RATE_DIALOG_COUNTER", count);
        if (eachNTimes <= 0 || count % eachNTimes != 0 || Prefs.getBoolean(activity, "RATE_APP_DONE", false)) {
            return;
        }
        FeedbackSender sender = new FeedbackSender(activity, appName, version, email);
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.rate_dialog_title, appName))
                .setMessage(R.string.rate_dialog_message)
                .setPositiveButton(R.string.pref_title_rate_app, (dialog, which) -> sender.rateApp())
                .setNeutralButton(R.string.pref_title_send_feedback, (dialog, which) -> sender.sendFeedback())
                .setNegativeButton(R.string.rate_dialog_later, null)
                .show();
    }
}
