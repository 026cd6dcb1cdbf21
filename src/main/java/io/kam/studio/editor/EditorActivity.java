/*
 * Hosts the sticker editor. It starts crash reporting, places an EditorFragment in the content
 * frame on first creation, restyles the platform action-bar title, reports start and stop to
 * analytics, and asks for confirmation before a back press leaves the screen.
 */
package io.kam.studio.editor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.TextView;

import com.crittercism.app.Crittercism;

import io.kam.app.R;
import io.kam.studio.AnalyticsHelper;
import io.kam.studio.Configuration;
import io.kam.studio.models.Sticker;

public class EditorActivity extends FragmentActivity {

	public static Sticker temporaryMetadata;
	public static CacheableBitmap temporaryBitmap;
	
    private static final String HOME_TAG = "HOME";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crittercism.initialize(getApplicationContext(), "YOUR_CRITTERCISM_APP_ID");
        this.setContentView(R.layout.search_activity_layout);
        FragmentManager fm = this.getSupportFragmentManager();
        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            FragmentTransaction t = fm.beginTransaction();
            EditorFragment f = new EditorFragment();
            t.add(R.id.content_frame, f, HOME_TAG);
            t.commit();
        }
        // The title view is not in this app's layout, so its id is looked up at runtime from the
        // platform's own resources.
        int titleId = getResources().getIdentifier("action_bar_title", "id", "android");
        TextView titleTextView = (TextView) findViewById(titleId);
        titleTextView.setTypeface(Configuration.getRegularTypeface(this));
    }
    
	@Override
    public void onStart() {
        super.onStart();
        // Paired with onStop so analytics sees each visible period of the screen.
        AnalyticsHelper.onStart(this, this);
    }
    
	@Override
    public void onStop() {
        super.onStop();
        AnalyticsHelper.onStop(this, this);
    }
    
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Delegating to super lets FragmentActivity hand results on to the fragment that started
        // the request.
        super.onActivityResult(requestCode, resultCode, data);
	}
	
    @Override
    public void onBackPressed() {

    	// A positive answer runs the default back behavior and then logs the cancelled creation; a
    	// negative answer only closes the dialog.
    	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
    	    @Override
    	    public void onClick(DialogInterface dialog, int which) {
    	        switch (which){
    	        case DialogInterface.BUTTON_POSITIVE:
    	            // User positively wants to leave the editor
    	        	EditorActivity.super.onBackPressed();
    	            AnalyticsHelper.track(EditorActivity.this, "Cancel Creation");
    	        	break;
    	        case DialogInterface.BUTTON_NEGATIVE:
    	            // Cancel button clicked
    	        	break;
    	        }
    	    }
    	};

    	// The back press does nothing until the user answers; closing the dialog any other way
    	// also keeps the user in the editor.
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage(this.getString(R.string.editor_back_confirmation)).setPositiveButton(this.getString(R.string.yes_proceed), dialogClickListener)
    	    .setNegativeButton(this.getString(R.string.cancel), dialogClickListener).show();
    }
}
