package com.obmefen.momsays.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;

import com.obmefen.momsays.DebugLog;
import com.obmefen.momsays.MainApplication;
import com.obmefen.momsays.R;
import com.obmefen.momsays.db.dao.UserDAO;
import com.google.android.gms.analytics.HitBuilders;

/**
 * Clicking "By Email" results in sharing (via email) an invite link with the name of the current user
 * in the body.
 */
class ShareByEmailClickListener implements DialogInterface.OnClickListener {
    final ShareDialogFragment fragment;

    ShareByEmailClickListener(ShareDialogFragment dialog) {
        fragment = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        UserDAO primaryUserDAO = UserDAO.getPrimaryUser(fragment.getActivity());
        Spanned link = Html.fromHtml("<a href=\"http://www.app-launch.example/launch/" + primaryUserDAO.mServerId.toString() + "/" + Uri.encode(primaryUserDAO.mUser) + "\">Click to connect with " + primaryUserDAO.mUser + "</a> on Mom Says.<br><br>" + "Mom says is a new Android app for sharing and assigning todos.  Install it <a href=\"https://play.google.com/store/apps/details?id=com.obmefen.momsays\">here</a>");
        // create intent for just sending emails
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setType("text/html");
        // the "mailto:" scheme limits the handlers to email apps
        Uri mailto = Uri.parse("mailto:");
        intent.setData(mailto);
        intent.putExtra(Intent.EXTRA_SUBJECT, fragment.getString(R.string.share_subject));
        intent.putExtra(Intent.EXTRA_TEXT, link);
        // verify that the device has an app to handle the intent
        if (intent.resolveActivity(fragment.getActivity().getPackageManager()) != null) {
            // set the screen tracker to be the dialog with a screen name for this option
            MainApplication app = (MainApplication) fragment.getActivity().getApplication();
            app.getTracker().setScreenName(fragment.getString(R.string.ga_screen_share_by_email));
            app.getTracker().send(new HitBuilders.ScreenViewBuilder().build());
            fragment.startActivity(intent);
        } else {
            DebugLog.log("ContactListActivity", "unable to resolve");
        }
    }
}
