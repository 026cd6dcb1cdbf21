/*
 * Dialog with four buttons, each bound to one photo source and its label shown in the regular
 * typeface. A click reports that source to onPhotoSourcePickedListener, if one is set, and then
 * dismisses the dialog. onCreateDialog adds the title.
 */
package io.kam.studio;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.kam.app.R;

/**
 * Dialog offering camera, gallery, a trending photo or a blank canvas as the background source.
 * The choice goes to onPhotoSourcePickedListener.
 */
public class PickPhotoFragment extends DialogFragment {
    public interface OnPhotoSourcePickedListener {
        void onPhotoSourcePicked(PHOTO_SOURCE photoSource);
    }
    public enum PHOTO_SOURCE { CAMERA, GALLERY, TWITTER_TRENDING, WHITE_CANVAS }

    /**
     * Set by the host before showing the dialog. If it is null, a click only dismisses.
     */
    public OnPhotoSourcePickedListener onPhotoSourcePickedListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View returnView = inflater.inflate(R.layout.pick_photo_layout, container, false);

        bind(returnView, R.id.camera_button, R.id.camera_text, PHOTO_SOURCE.CAMERA);
        bind(returnView, R.id.gallery_button, R.id.gallery_text, PHOTO_SOURCE.GALLERY);
        bind(returnView, R.id.twitter_button, R.id.twitter_text, PHOTO_SOURCE.TWITTER_TRENDING);
        bind(returnView, R.id.white_canvas_button, R.id.white_canvas_text, PHOTO_SOURCE.WHITE_CANVAS);

        return returnView;
    }

    /**
     * Wires one source: textId names the label and buttonId the clickable view. source is final so
     * the listener can capture it.
     */
    private void bind(View root, int buttonId, int textId, final PHOTO_SOURCE source) {
        ((TextView) root.findViewById(textId)).setTypeface(Configuration.getRegularTypeface(getActivity()));
        root.findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onPhotoSourcePickedListener != null)
                    onPhotoSourcePickedListener.onPhotoSourcePicked(source);
                // Runs whether or not a listener is set, so every choice closes the dialog.
                dismiss();
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(R.string.pick_background_source);
        return dialog;
    }
}
