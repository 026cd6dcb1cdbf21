package io.kam.studio.gallery;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import io.kam.app.R;
import io.kam.studio.AnalyticsHelper;

/**
 * Hosts the comments of one collage or collection. The caller sets sharedCommentable before
 * starting it; the fragment works on that same object, so the caller sees the changed comments.
 */
public class CommentsActivity extends FragmentActivity {

	public static CommentsAdapter.CommentableInterface sharedCommentable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comments_activity_layout);

		// After recreation the fragment manager restores the fragment with its saved commentable.
		if (savedInstanceState == null) {
			CommentsFragment fragment = new CommentsFragment();
			fragment.commentable = sharedCommentable;
			getSupportFragmentManager().beginTransaction().add(R.id.content_frame, fragment).commit();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		AnalyticsHelper.onStart(this, this);
	}

	@Override
	public void onStop() {
		super.onStop();
		AnalyticsHelper.onStop(this, this);
	}
}
