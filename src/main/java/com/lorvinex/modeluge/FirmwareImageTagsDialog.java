/*
 * Shows a FirmwareImage's metadata tags as a list inside an alert dialog. newInstance stores the
 * image as a Parcelable argument so it comes back when the fragment is recreated. onCreateDialog
 * reads it back and attaches a FirmwareImageTagsAdapter to the list.
 */
package com.lorvinex.modeluge;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.lorvinex.smartexp.R;
import com.lorvinex.smartexp.SmartexpActivity;

public class FirmwareImageTagsDialog extends DialogFragment {
    private static final String FW_IMAGE_KEY = "fw_image";
    protected View view;
    public FirmwareImage fwImage;

    static FirmwareImageTagsDialog newInstance(FirmwareImage fwImage) {
        FirmwareImageTagsDialog f = new FirmwareImageTagsDialog();
        Bundle b = new Bundle();
        b.putParcelable(FW_IMAGE_KEY, fwImage);
        f.setArguments(b);
        return f;
    }

    @Override
    public Dialog onCreateDialog(final Bundle state) {
        // The hosting activity must be a SmartexpActivity, or this cast throws.
        final SmartexpActivity activity = (SmartexpActivity) requireActivity();

        view = activity.getLayoutInflater().inflate(R.layout.list_view_dialog, null, false);
        ListView lv = view.findViewById(android.R.id.list);

        fwImage = getArguments() != null ? getArguments().getParcelable(FW_IMAGE_KEY) : null;

        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        // Without an image, the dialog is built with no title, list or button.
        if (fwImage != null) {
            lv.setAdapter(new FirmwareImageTagsAdapter(fwImage));
            // The close button's handler does nothing, because AlertDialog dismisses itself after
            // a button click.
            b.setTitle(R.string.info)
                    .setPositiveButton(R.string.close, (dialog, id) -> {
                    })
                    .setView(view);
        }
        return b.create();
    }
}
