/*
 * Builds a points summary dialog for one contact. TaskManager supplies the points received from
 * that contact and the points given to them, and their difference decides the closing wording. The
 * layout has a short and a long variant, each with its own strings. In those strings the user
 * placeholder is replaced with the contact's first name. showDetail is the entry point that
 * supplies the UserDAO this dialog needs.
 */
package com.obmefen.momsays.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.obmefen.momsays.R;
import com.obmefen.momsays.db.TaskManager;
import com.obmefen.momsays.db.dao.UserDAO;

public class PointsDetailDialog extends DialogFragment implements ClickListenerOwner {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The key must match the one showDetail stores under; a null user throws rather than
        // showing empty totals.
        final UserDAO user = (UserDAO) getArguments().getSerializable("user_id_key");
        if (user == null) {
            throw new IllegalStateException(
                    "PointsDetailDialog must have userDAO");
        }

        final int posValue = TaskManager.getPointsReceivedFrom(user,
                getActivity());
        final int negValue = TaskManager.getPointsGivenTo(user,
                getActivity());
        // Positive when the contact has given more than received; for example, received 12 and
        // given 5 gives 7.
        final int deltaValue = posValue - negValue;

        // Takes the first space-separated word, so "Ann Lee" gives "Ann" and a name without spaces
        // is used whole.
        final String firstName = user.mUser.split(" ")[0];
        final LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        final View view = layoutInflater.inflate(R.layout.dialog_points_detail, null);
        // This view is used only as a marker: if the inflated layout contains it, the short
        // strings are chosen throughout.
        final TextView shortCheck = (TextView)view.findViewById(R.id.textViewPosPrefix2);

        final String positiveSuffix;
        final String negativePrefix;
        final String scoreSuffix;

        if (shortCheck != null) {
            negativePrefix = getString(R.string.points_dialog_neg_prefix_short).replace(getString(R.string.points_dialog_user_string), firstName); // short version
            scoreSuffix = getString(R.string.points_dialog_score_suffix_short); // short version
        }
        else { // long version
            negativePrefix = getString(R.string.points_dialog_neg_prefix).replace(getString(R.string.points_dialog_user_string), firstName);
            scoreSuffix = getString(R.string.points_dialog_score_suffix).replace(getString(R.string.points_dialog_user_string), firstName);
        }

        positiveSuffix = getString(R.string.points_dialog_pos_suffix).replace(getString(R.string.points_dialog_user_string), firstName);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());


        final TextView positiveSuffixView = (TextView)view.findViewById(R.id.textViewPosSuffix );
        final TextView positiveView = (TextView)view.findViewById(R.id.textViewPosValue );
        final TextView negativePrefixView = (TextView)view.findViewById(R.id.textViewNegPrefix );
        final TextView negativeView = (TextView)view.findViewById(R.id.textViewNegValue );
        final TextView deltaView = (TextView)view.findViewById(R.id.textViewScoreValue );
        final TextView deltaSuffixView = (TextView)view.findViewById(R.id.textViewScoreSuffix );

        positiveSuffixView.setText(positiveSuffix);
        positiveView.setText(Integer.toString(posValue));

        negativePrefixView.setText(negativePrefix);
        negativeView.setText(Integer.toString(negValue));
        // Only the magnitude is shown; the suffix text below carries the direction.
        deltaView.setText(Integer.toString(Math.abs(deltaValue)));

        // A positive difference keeps the ahead wording and zero switches to even. A negative one
        // swaps ahead for behind, so -3 shows "3" with the behind wording.
        String output = scoreSuffix;
        if (deltaValue == 0) {
            if (shortCheck != null) {
                output = getString(R.string.even);
            }

            else
                output = getString(R.string.even_with) + firstName;
        }
        else if (deltaValue < 0) {
            if (shortCheck != null) {
                output = output.replace(getString(R.string.ahead), getString(R.string.behind));
            }
            else {
                // The long suffix is matched on ahead_of, so that exact text must appear in the
                // score suffix string for the swap to happen.
                output = output.replace(getString(R.string.ahead_of), getString(R.string.behind));
            }
        }
        deltaSuffixView.setText(output);


        builder.setView(view);
        builder.setPositiveButton(R.string.ok, new NoOpOwnedClickListener(this));

        return builder.create();
    }


    /**
     * Stores the user under the key onCreateDialog reads, then shows the dialog with the tag
     * points_detail.
     */
    public static void showDetail(final UserDAO user, final FragmentManager fragmentManager) {
        final DialogFragment dialogFragment = new PointsDetailDialog();
        final Bundle bundle = new Bundle();
        bundle.putSerializable("user_id_key", user);
        dialogFragment.setArguments(bundle);
        dialogFragment.show(fragmentManager, "points_detail");
    }
}
