/*
 * Binds one commentable object's comment list to list rows and keeps that list in step with a
 * remote comments service through Volley requests. The adapter keeps no item array of its own:
 * getCount and getItem read the commentable's list directly, so whoever changes that list must
 * call notifyDataSetChanged afterwards. postComment and deleteComment set each Comment's loading
 * and failed flags before and after their requests, and getView turns those flags into a spinner,
 * a retry button or a delete button. update replaces the whole list with a fresh fetch and reports
 * the outcome to an optional listener.
 */
package io.kam.studio.gallery;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;

import io.kam.app.R;
import io.kam.studio.AnalyticsHelper;
import io.kam.studio.MainActivity;
import io.kam.studio.authentication.LoginActivity;
import io.kam.studio.models.Comment;
import io.kam.studio.models.User;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class CommentsAdapter extends ArrayAdapter<Comment> {
    
    /**
     * update calls onCommentableCommentsUpdated only when the fetched object has a non-null
     * comment list; no session, a null list and a request error all go to the failed method.
     */
    public interface OnCommentableCommentsUpdateListener {
        void onCommentableCommentsUpdated(CommentableInterface commentable);
        void onCommentableCommentsUpdateFailed(CommentableInterface commentable);
    }

    /**
     * Serializable so the fragment can put it in a Bundle. getCommentableField names the query
     * parameter that postComment fills with getCommentableId. getCommentableType is sent as
     * commentable_type, and in update the value "Collage" picks the collages endpoint while any
     * other value picks collections.
     */
    public interface CommentableInterface extends Serializable {
        List<Comment> getComments();
        void setComments(List<Comment> comments);

        String getCommentableField();
        long getCommentableId();
        String getCommentableType();
    }

    /**
     * Shared with the fragment: the list it holds is this adapter's data, and rows reflect changes
     * only after notifyDataSetChanged.
     */
    CommentableInterface commentable;

    int resource;

    /**
     * The trailing Z is quoted, so it is matched as a literal character and not read as a time
     * zone; the constructor therefore sets UTC explicitly.
     */
    @SuppressLint("SimpleDateFormat")
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    public CommentsAdapter(Context context, int resource, CommentableInterface commentable) {
        super(context, resource);

        this.resource = resource;

        this.commentable = commentable;

        // Without this, server times would be read in the device's zone and every relative label
        // would be shifted by that zone's offset.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public int getCount() {
        // A commentable that has not been fetched yet has a null list, which counts as empty so no
        // rows are drawn.
        return commentable.getComments() == null ? 0 : commentable.getComments().size();
    }

    @Override
    public Comment getItem(int position) {
        // The list view asks only for positions below getCount, which keeps this lookup within the
        // list's size.
        return commentable.getComments().get(position);
    }

    @Override
    public View getView(int position, View recycleView, ViewGroup parent) {

        View returnView = recycleView;

        if (returnView == null)
            returnView = LayoutInflater.from(getContext()).inflate(resource, parent, false);

        final Comment comment = getItem(position);

        TextView commentText = (TextView) returnView.findViewById(R.id.comment_text);

        commentText.setText(comment.username + ": " + comment.body);

        // Read once per bind, and both click listeners capture it, so a later click acts for the
        // user who was signed in when the row was drawn.
        final User currentUser = LoginActivity.session(getContext());

        ProgressBar commentProgress = (ProgressBar) returnView.findViewById(R.id.comment_progress);

        ImageButton deleteButton = (ImageButton) returnView.findViewById(R.id.delete_button);
        // This button is shown only to the comment's owner, through the visibility block below.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                deleteComment(currentUser, comment);

                AnalyticsHelper.track(getContext(), "Delete Comment");
            }
        });

        ImageButton errorButton = (ImageButton) returnView.findViewById(R.id.error_button);
        errorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Retry: a saved comment failed to delete, an unsaved one failed to post. Signed
                // out when the row was bound, there is no token to retry with, as with sending.
                if (currentUser == null) {
                    return;
                }
                // A new comment gets its id only when postComment's success handler copies the
                // server's id, so a positive id means the failure was a delete and anything else
                // means the post failed.
                if (comment.id > 0) {
                    deleteComment(currentUser, comment);
                } else {
                    postComment(currentUser, commentable, comment);
                }

            }
        });

        TextView commentDate = (TextView) returnView.findViewById(R.id.comment_date);
        // postComment fills the timestamp only on success, so a comment still being sent shows the
        // "now" label.
        if (comment.timestamp == null) {
            commentDate.setText(R.string.now);
        } else {

            Date now = new Date();
            String commentDateString = "";

            try {

                // On a ParseException the label stays the empty string set above.
                Date date = format.parse(comment.timestamp);
                Log.i("COMMENT", "DATE: " + date.toString());

                // A minimum resolution of 0 lets spans of seconds show; a comment parsed as three
                // hours before now gives an abbreviated relative label counted in hours.
                CharSequence sequence = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), 0, DateUtils.FORMAT_ABBREV_RELATIVE);
                commentDateString = sequence.toString();

            } catch (ParseException e) {
                e.printStackTrace();
            }

            commentDate.setText(commentDateString);
        }

        // The loading check comes first, then failed, then ownership. postComment and
        // deleteComment clear failed whenever they set loading, so both flags are not set together
        // by them. Rows that other users wrote show no button.
        if (comment.loading) {
            commentProgress.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.INVISIBLE);
            errorButton.setVisibility(View.INVISIBLE);
        } else if (comment.failed) {
            commentProgress.setVisibility(View.INVISIBLE);
            deleteButton.setVisibility(View.INVISIBLE);
            errorButton.setVisibility(View.VISIBLE);
        } else if (currentUser != null && currentUser.getId() == comment.user_id) {
            commentProgress.setVisibility(View.INVISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
            errorButton.setVisibility(View.INVISIBLE);
        } else {
            commentProgress.setVisibility(View.INVISIBLE);
            deleteButton.setVisibility(View.INVISIBLE);
            errorButton.setVisibility(View.INVISIBLE);
        }

        return returnView;
    }

    /**
     * Posts optimistically: it marks the comment loading and redraws, then sends body, id and type
     * as form parameters. On success it copies the server id and timestamp into the same object,
     * which enables delete and the real date; on error it flags failed so the retry button shows.
     * The comment must already be in the commentable's list to be drawn, and the user must be
     * non-null because its auth_token is read.
     */
    public void postComment(User user, final CommentableInterface commentable, final Comment comment) {

        comment.loading = true;
        comment.failed = false;

        notifyDataSetChanged();

        String endpoint = "https://comments.example/api/comments.json?apikey=YOUR_API_KEY&auth_token=" + user.auth_token;

        // A field name f with id 42 appends "&f=42" to the URL.
        endpoint += "&" + commentable.getCommentableField() + "=" + commentable.getCommentableId();

        StringRequest request = new StringRequest(Request.Method.POST, endpoint,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Gson gson = new Gson();

                        // Only id and timestamp are taken from the reply; the body and username
                        // typed locally stay as they are.
                        Comment responseComment = gson.fromJson(response, Comment.class);
                        comment.loading = false;
                        comment.failed = false;
                        comment.id = responseComment.id;
                        comment.timestamp = responseComment.timestamp;

                        notifyDataSetChanged();

                        Log.i("COMMENT", "RESPONSE " + response);

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                comment.loading = false;
                comment.failed = true;

                notifyDataSetChanged();

                Log.i("COMMENT", "ERROR " + error.getMessage());

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                params.put("body", comment.body);
                params.put("commentable_id", "" + commentable.getCommentableId());
                params.put("commentable_type", "" + commentable.getCommentableType());

                return params;
            }
        };

        // Tagged with the adapter so the request can be cancelled by that tag.
        request.setTag(this);

        MainActivity.getRequestQueue(getContext()).add(request);
    }

    /**
     * Sends a DELETE for the comment's server id after marking it loading. On success the comment
     * is removed from the shared list and the rows are redrawn; on error it is flagged failed, and
     * because its id is positive the retry button calls this method again.
     */
    public void deleteComment(User user, final Comment comment) {

        comment.loading = true;
        comment.failed = false;

        notifyDataSetChanged();

        String endpoint = "https://comments.example/api/comments/" + comment.id + ".json?apikey=YOUR_API_KEY&auth_token=" + user.auth_token;

        StringRequest request = new StringRequest(Request.Method.DELETE, endpoint,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // The row disappears only after the server confirms the delete; until then
                        // it shows the spinner.
                        commentable.getComments().remove(comment);

                        notifyDataSetChanged();

                        Log.i("COMMENT", "RESPONSE "+ response);

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                comment.loading = false;
                comment.failed = true;

                notifyDataSetChanged();

                Log.i("COMMENT", "ERROR "+ error.getMessage());

            }
        });

        request.setTag(this);

        MainActivity.getRequestQueue(getContext()).add(request);
    }

    /**
     * Without a session it reports failure at once and sends nothing. Otherwise it GETs the whole
     * commentable, keeps only its comment list, puts that list in place, reverses it and redraws,
     * then tells the listener.
     */
    public void update(final OnCommentableCommentsUpdateListener onCommentableCommentsUpdateListener) {

        User currentUser = LoginActivity.session(getContext());

        if (currentUser == null) {

            if(onCommentableCommentsUpdateListener != null)
                onCommentableCommentsUpdateListener.onCommentableCommentsUpdateFailed(commentable);

        } else {

            String endpoint;

            if ("Collage".equals(commentable.getCommentableType())) {
                endpoint = "https://comments.example/api/collages/" + commentable.getCommentableId() + ".json?apikey=YOUR_API_KEY&auth_token=" + currentUser.auth_token;
            } else {
                endpoint = "https://comments.example/api/collections/" + commentable.getCommentableId() + ".json?apikey=YOUR_API_KEY&auth_token=" + currentUser.auth_token;
            }

            StringRequest request = new StringRequest(Request.Method.GET, endpoint,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {

                            Log.i("COMMENTS", "RESPONSE: " + response);

                            Gson gson = new Gson();

                            // Parsing into the current object's runtime class makes Gson build the
                            // same concrete type, so the comments are read from that type's own
                            // fields.
                            CommentableInterface newCommentable = gson.fromJson(response, CommentsAdapter.this.commentable.getClass());

                            if (newCommentable.getComments() != null) {
                                // This swaps in the fetched list, so local comments that the reply
                                // does not contain no longer appear in the rows.
                                CommentsAdapter.this.commentable.setComments(newCommentable.getComments());
                                // Reverses in place the list the commentable now holds: a reply in
                                // order c1, c2, c3 is shown as c3, c2, c1.
                                Collections.reverse(CommentsAdapter.this.commentable.getComments());
                                CommentsAdapter.this.notifyDataSetChanged();

                                if (onCommentableCommentsUpdateListener != null)
                                    onCommentableCommentsUpdateListener.onCommentableCommentsUpdated(CommentsAdapter.this.commentable);
                            } else {
                                if (onCommentableCommentsUpdateListener != null)
                                    onCommentableCommentsUpdateListener.onCommentableCommentsUpdateFailed(CommentsAdapter.this.commentable);
                            }

                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    if (onCommentableCommentsUpdateListener != null)
                        onCommentableCommentsUpdateListener.onCommentableCommentsUpdateFailed(commentable);
                }
            });

            // Unlike post and delete, this request is tagged with the context and not with the
            // adapter.
            request.setTag(getContext());

            MainActivity.getRequestQueue(getContext()).add(request);
        }
    }
}
