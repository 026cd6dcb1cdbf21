/*
 * Shows the comments of one commentable: a header photo when it is a Collage, a list backed by
 * CommentsAdapter, and a text box for sending. The public commentable field must be set before
 * onCreate, either by the creator or from saved state, because the adapter is built there with it.
 * onCreateView starts a fetch with this fragment as listener, and both listener callbacks clear
 * the refresh flag and the spinner in the menu. Sending adds a new Comment to the shared list and
 * hands it to the adapter to post.
 */
package io.kam.studio.gallery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import io.kam.app.R;
import io.kam.studio.AnalyticsHelper;
import io.kam.studio.MainActivity;
import io.kam.studio.authentication.LoginActivity;
import io.kam.studio.gallery.CommentsAdapter.CommentableInterface;
import io.kam.studio.models.Collage;
import io.kam.studio.models.Comment;
import io.kam.studio.models.User;
import io.kam.studio.util.FadeInNetworkImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CommentsFragment extends Fragment
        implements CommentsAdapter.OnCommentableCommentsUpdateListener {

    EditText commentEdit;
    CommentsAdapter adapter;
    /**
     * The same object the adapter holds, so the two always see one comment list.
     */
    public CommentableInterface commentable;

    /**
     * True from the start of a fetch until a listener callback. It is kept as a field because the
     * options menu can be created after the fetch has already begun.
     */
    boolean commentsRefreshing;
    MenuItem refreshMenuItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (savedInstanceState != null)
            commentable = (CommentableInterface) savedInstanceState.getSerializable("commentable");

        adapter = new CommentsAdapter(getActivity(), R.layout.comment_item_layout, commentable);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        savedInstanceState.putSerializable("commentable", commentable);

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View returnView = inflater.inflate(R.layout.comments_fragment_layout, container, false);

        commentEdit = (EditText) returnView.findViewById(R.id.comment_edit);

        Button sendButton = (Button) returnView.findViewById(R.id.send_button);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String comment = commentEdit.getText().toString();

                // Whitespace-only input is not sent and the trimmed text is posted; the analytics
                // event is tracked either way.
                if (comment != null && comment.trim().length() > 0)
                    sendComment(comment.trim());

                Map<String, String> params = new HashMap<>();

                params.put("target", commentable.getCommentableType());

                AnalyticsHelper.track(getActivity(), "Comment", params);
            }
        });

        ListView commentsList = (ListView) returnView.findViewById(R.id.comments_list);
        View headerView = inflater.inflate(R.layout.comment_header_view, container, false);
        headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

        FadeInNetworkImageView photo = (FadeInNetworkImageView) headerView.findViewById(R.id.photo_image);
        // Only a Collage gets a header photo; any other commentable hides it.
        if (commentable instanceof Collage) {

            photo.setVisibility(View.VISIBLE);
            Collage collage = (Collage) commentable;

            // For a local collage the decoded bitmap is set after the file URL, so the picture
            // from disk is shown at once.
            if (collage.is_local) {

                Bitmap bitmap = BitmapFactory.decodeFile(collage.photo_path);
                photo.setImageUrl("file://" + collage.photo_path, MainActivity.getImageLoader(getActivity()));
                photo.setImageBitmap(bitmap);

            } else {
                photo.setImageUrl(collage.photo_url, MainActivity.getImageLoader(getActivity()));
            }
        } else {
            photo.setVisibility(View.GONE);
        }

        // The header is added before setAdapter and is not selectable; passing false keeps it from
        // acting as a clickable row.
        commentsList.addHeaderView(headerView, null, false);
        commentsList.setAdapter(adapter);

        // Set before the fetch starts so that a menu created later shows the spinner.
        commentsRefreshing = true;

        adapter.update(this);

        setHasOptionsMenu(true);

        return returnView;
    }

    private void sendComment(String commentString) {

        User currentUser = LoginActivity.session(getActivity());

        // When signed out, nothing is sent and the typed text stays in the box.
        if (currentUser != null) {

            commentEdit.setText("");

            Comment comment = new Comment();

            comment.user_id = currentUser.getId();
            comment.username = currentUser.username;
            comment.body = commentString;
            comment.loading = true;
            comment.failed = false;

            // A commentable that has never been fetched has a null list, so a new list is created
            // first to make the add possible.
            if (adapter.commentable.getComments() == null)
                adapter.commentable.setComments(new ArrayList<Comment>());

            adapter.commentable.getComments().add(comment);
            adapter.notifyDataSetChanged();

            // The fragment's commentable is the object the adapter was built with, so the comment
            // just added is part of the list the adapter is posting for.
            adapter.postComment(currentUser, commentable, comment);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        getActivity().setTitle(R.string.comments);
    }

    @Override
    public void onPause() {
        // Cancels queued requests tagged with this fragment.
        MainActivity.getRequestQueue(getActivity()).cancelAll(this);
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);

        refreshMenuItem = menu.findItem(R.id.refresh_item);

        // If a fetch began before the menu existed, the spinner is shown now.
        if (isRefreshing())
            refresh();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.refresh_item:
                // refresh sets the flag and shows the spinner, and update starts the fetch; either
                // listener callback then clears them.
                refresh();
                adapter.update(this);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    boolean isRefreshing() {
        return commentsRefreshing;
    }

    void refresh() {

        commentsRefreshing = true;

        updateRefreshing();
    }

    /**
     * Before the menu is created the item is null and only the flag changes, so
     * onCreateOptionsMenu can show the spinner later.
     */
    private void updateRefreshing() {

        if (refreshMenuItem != null) {
            if (isRefreshing()) {
                refreshMenuItem.setActionView(R.layout.actionbar_refresh_progress);
            } else {
                refreshMenuItem.setActionView(null);
            }
        }
    }

    @Override
    public void onCommentableCommentsUpdated(CommentableInterface commentable) {

        // Success and failure both end the spinner; a failure shows no message.
        commentsRefreshing = false;

        updateRefreshing();
    }

    @Override
    public void onCommentableCommentsUpdateFailed(CommentableInterface commentable) {

        commentsRefreshing = false;

        updateRefreshing();
    }
}
