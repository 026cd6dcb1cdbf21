/*
 * Shows a title-less dialog where the user picks where a sticker image comes from and reports the
 * choice to onPhotoSourcePickedListener. Camera and gallery report at once with empty data and
 * dismiss. Web search first reveals a text field and raises the keyboard; the search action on
 * that field reports the typed text and dismisses. The caller must set the listener before showing
 * the dialog; with no listener, the buttons only dismiss.
 */
package io.kam.studio.stickermaker;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import io.kam.app.R;
import io.kam.studio.Configuration;

public class StickerMakerPickPhotoFragment extends DialogFragment {
	/**
	 * Receives the chosen source; data is the search text for WEB_SEARCH and empty otherwise.
	 */
	public interface OnStickerSourcePickedListener {
		void onStickerSourcePicked(STICKER_SOURCE photoSource, String data);
	}
	public enum STICKER_SOURCE { CAMERA, GALLERY, WEB_SEARCH }
	public OnStickerSourcePickedListener onPhotoSourcePickedListener;
	
	EditText webSearchText;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
    	
        View returnView = inflater.inflate(R.layout.sticker_source_layout, container, false);

        ImageButton cameraButton = (ImageButton) returnView.findViewById(R.id.camera_button);
        cameraButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(onPhotoSourcePickedListener!=null)
					onPhotoSourcePickedListener.onStickerSourcePicked(STICKER_SOURCE.CAMERA, "");
				dismiss();
			}
        });
        
        ImageButton galleryButton = (ImageButton) returnView.findViewById(R.id.gallery_button);
        galleryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(onPhotoSourcePickedListener!=null)
					onPhotoSourcePickedListener.onStickerSourcePicked(STICKER_SOURCE.GALLERY, "");
				dismiss();
			}
        });
        
        ImageButton webSearchButton = (ImageButton) returnView.findViewById(R.id.web_search_button);
        webSearchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The search field is hidden until this button is pressed; focus and showSoftInput
				// bring up the keyboard for it.
				webSearchText.setVisibility(View.VISIBLE);
				webSearchText.requestFocus();
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
					      Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(webSearchText, InputMethodManager.SHOW_IMPLICIT);
			}
        });
        
        webSearchText = (EditText) returnView.findViewById(R.id.web_search_text);
        webSearchText.setTypeface(Configuration.getRegularTypeface(getActivity()));
        webSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener()
                {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
            	// Only the keyboard's search action submits; other editor actions leave the dialog
            	// open.
            	if (actionId == EditorInfo.IME_ACTION_SEARCH)
            	{
            		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
      					      Context.INPUT_METHOD_SERVICE);
            		// The keyboard is hidden before dismissing, so it does not stay up over the
            		// editor.
            		imm.hideSoftInputFromWindow(webSearchText.getWindowToken(), 0);
            		if(onPhotoSourcePickedListener!=null)
    					onPhotoSourcePickedListener.onStickerSourcePicked(STICKER_SOURCE.WEB_SEARCH, v.getText().toString());
            		dismiss();
            	}
            	// Returns false even after submitting, so the action is not marked as consumed.
            	return false;
            }
        });
        
        return returnView;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature is removed before the dialog's content is set, which must happen
        // before it is shown.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }
}
