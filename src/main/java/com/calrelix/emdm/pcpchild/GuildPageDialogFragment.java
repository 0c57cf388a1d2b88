/*
 * Single-button dialog: the click reads an Intent from the fragment's arguments, falls back to a
 * home intent, starts it and then dismisses.
 */
package com.calrelix.emdm.pcpchild;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.calrelix.emdm.launcher.R;

/**
 * Guide shown where the home app is set in a settings page rather than in the home chooser. Its
 * button opens the page given as the "ACTION" argument, or the home chooser when that is null.
 */
public class GuildPageDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    private static final String ARG_ACTION = "ACTION";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Only a positive button is set; back and outside taps still cancel, as a DialogFragment
        // allows by default.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.guild_page_title)
                .setMessage(R.string.guild_page_message)
                .setPositiveButton(R.string.guild_page_go, this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Arguments may be missing entirely or lack the key; both give null and lead to the
        // fallback.
        Intent intent = getArguments() == null ? null : (Intent) getArguments().getParcelable(ARG_ACTION);
        if (intent == null) {
            // When a default home app is already set, this opens that app rather than a chooser.
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        }
        try {
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        dismiss();
    }
}
