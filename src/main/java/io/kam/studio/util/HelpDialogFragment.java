/*
 * The caller sets help_resource after newInstance and before the fragment is created. The value
 * travels through saved state rather than arguments, so onCreate restores it after recreation and
 * onCreateView puts it on the layout's image view. The title argument serves only as that view's
 * content description.
 */
package io.kam.studio.util;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import io.kam.app.R;

/**
 * Shows the help_resource drawable as a full-screen overlay; a tap closes it.
 */
public class HelpDialogFragment extends DialogFragment {

    /**
     * Drawable resource id; it is not part of the arguments bundle.
     */
    public int help_resource;

    public static HelpDialogFragment newInstance(String title) {
        HelpDialogFragment fragment = new HelpDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this restore, a recreated fragment would lose the caller's value.
        if (savedInstanceState != null)
            help_resource = savedInstanceState.getInt("help_resource");
        // The translucent, title-less theme lets the screen beneath show around the image.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putInt("help_resource", help_resource);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root must be an ImageView, or this cast fails.
        ImageView overlay = (ImageView) inflater.inflate(R.layout.help_dialog_layout, container, false);
        overlay.setImageResource(help_resource);
        overlay.setContentDescription(getArguments().getString("title"));
        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return overlay;
    }
}
