/*
 * Shows an AlertDialog built from the strings that create sets. create fills the fields on a new
 * fragment and shows it with the class name as tag, and onCreateDialog then reads them. One
 * listener gets both buttons, so it tells them apart by its which argument, BUTTON_POSITIVE or
 * BUTTON_NEGATIVE.
 */
package com.garlelix.qbot1.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

import com.garlelix.qbot1.R;

/**
 * A dialog with a title, a message and a positive button, plus a negative one unless its text is
 * null. Both buttons report to the given listener.
 */
public class PromptDialog extends DialogFragment {

    private String title;
    private String content;
    private String negativeText;
    private String positiveText;
    private DialogInterface.OnClickListener listener;

    public static void create(Activity activity, FragmentManager fragmentManager, String title, String content,
                              DialogInterface.OnClickListener listener) {
        // The short form labels the buttons with the cancel and ok strings, so it always has a
        // negative button.
        create(activity, fragmentManager, title, content, activity.getString(R.string.cancel),
                activity.getString(R.string.ok), listener);
    }

    public static void create(Activity activity, FragmentManager fragmentManager, String title, String content,
                              String negativeText, String positiveText, DialogInterface.OnClickListener listener) {
        PromptDialog dialog = new PromptDialog();
        dialog.title = title;
        dialog.content = content;
        dialog.negativeText = negativeText;
        dialog.positiveText = positiveText;
        dialog.listener = listener;
        dialog.show(fragmentManager, PromptDialog.class.getSimpleName());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(content)
                .setPositiveButton(positiveText, listener);
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, listener);
        }
        return builder.create();
    }
}
