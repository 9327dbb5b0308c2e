/*
 * A rate-the-app dialog whose positive button opens the app's store page, found from the running
 * package name.
 */
package app.fragments;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import app.App;
import app.R;

import bratania.android.fad7.Fad7;

/**
 * A dialog asking the user to rate the app; its positive button opens the app's store page.
 */
public final class RatingFragment extends Fad7 {

    public RatingFragment() {
        setTitle(R.string.text__rate_us)
                .setMessage(R.string.fragment__rating__message)
                .setPositiveButton(R.string.rate)
                .setNegativeButton(R.string.later);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The base handling runs first for every button.
        super.onClick(dialog, which);
        if (which == DialogInterface.BUTTON_POSITIVE)
            try {
                // The package name is taken at runtime, so the link follows the installed app's
                // id.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                        "https://play.google.com/store/apps/details?id=" + getContext().getPackageName())));
            } catch (ActivityNotFoundException e) {
                // When no app can open the link, the error is logged and the dialog simply closes.
                App.newGo("RatingFragment").e(e);
            }
    }
}
