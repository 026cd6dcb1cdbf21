/*
 * Dialog for picking a collection: an existing one from the list, a new one named in the text
 * field, or removal, whose button shows only when showRemoveButton is true. Each choice is
 * reported to onCollectionPickedListener together with the caller's metaData, then the dialog
 * dismisses. Collections come from a local cache in onCreate and are downloaded again on each
 * resume for the signed-in user. The response replaces the collections field, refreshes the cache,
 * notifies the adapter and resizes the dialog. The adapter reads the outer collections field
 * directly, so replacing the field and calling notifyDataSetChanged is enough to redraw it.
 */
package io.kam.studio.search;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.kam.app.R;
import io.kam.studio.MainActivity;
import io.kam.studio.authentication.LoginActivity;
import io.kam.studio.models.Collection;
import io.kam.studio.models.User;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CollectionPickerDialogFragment extends DialogFragment {
    //
    // Interface
    //
    static final int ROW_HEIGHT = 48;
    /**
     * Row height and this row cap are in dp; fixLayout adds them up and then multiplies the sum by
     * the screen density.
     */
    static final int MAX_ROWS = 3;


    /**
     * Exactly one of these is called per pick, and only when a listener is set; the dialog
     * dismisses either way.
     */
    public interface OnCollectionPickedListener {
        public void onExistingCollectionPicked(Collection collection, HashMap<String, Object> metaData);
        public void onNewCollectionPicked(String name, HashMap<String, Object> metaData);
        public void onRemoveFromCollectionPicked(HashMap<String, Object> metaData);
    }

    //
    // Properties
    //
    public ArrayList<Collection> collections;
    public OnCollectionPickedListener onCollectionPickedListener;
    /**
     * Opaque to the dialog: it is passed back unchanged with whichever choice is made.
     */
    public HashMap<String, Object> metaData;
    public boolean showRemoveButton;

    CollectionPickerAdapter adapter;
    EditText collectionNameEdit;
    ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the cache yields null, getCount reports 0 and downloadCollections shows a blocking
        // progress dialog until the download ends.
        collections = CollectionsAdapter.loadFromCacheCollectionNamesAndIds(getActivity());

        // The layout resource supplies the android.R.id.text1 view that getView fills with the
        // collection name.
        adapter = new CollectionPickerAdapter(getActivity(), android.R.layout.simple_list_item_1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View returnView = inflater.inflate(R.layout.add_to_collection_fragment_layout, container, false);

        ListView collectionsList = (ListView)returnView.findViewById(R.id.collections_list);
        collectionsList.setAdapter(adapter);
        collectionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                if (onCollectionPickedListener != null)
                    onCollectionPickedListener.onExistingCollectionPicked(adapter.getItem(position), metaData);
                // The dialog dismisses even without a listener, so a tap always closes it.
                dismiss();
            }
        });

        collectionNameEdit = (EditText)returnView.findViewById(R.id.collection_name_edit);

        final Button addCollectionButton = (Button)returnView.findViewById(R.id.add_collection_button);
        addCollectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addNewCollection();
            }
        });

        final Button removeFromCollectionButton = (Button)returnView.findViewById(R.id.remove_button);
        removeFromCollectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onCollectionPickedListener != null)
                    onCollectionPickedListener.onRemoveFromCollectionPicked(metaData);
                dismiss();
            }
        });

        if (showRemoveButton)
            removeFromCollectionButton.setVisibility(View.VISIBLE);
        else
            removeFromCollectionButton.setVisibility(View.GONE);

        return returnView;
    }

    private void addNewCollection() {
        String collectionName = collectionNameEdit.getText().toString();
        // Names made only of spaces count as empty, since the length is checked after trimming.
        if (collectionName == null || collectionName.trim().length() == 0) {
            Toast.makeText(getActivity(), R.string.collection_name_lenght_zero, Toast.LENGTH_SHORT).show();
            return;
        }
        collectionName = collectionName.trim();

        if (collections != null) {
            // The check is case-insensitive against the loaded list: with "Work" present, "work"
            // is rejected. With no list loaded, any name passes.
            for (Collection collect : collections) {
                if (collect.name.equalsIgnoreCase(collectionName)) {
                    Toast.makeText(getActivity(), R.string.collection_name_already_exists, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }

        // The dialog creates nothing itself; the listener receives the trimmed name and does the
        // creating.
        if (onCollectionPickedListener != null)
            onCollectionPickedListener.onNewCollectionPicked(collectionName, metaData);

        dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        downloadCollections();
    }

    /**
     * Cancels the requests tagged with this fragment in downloadCollections. Volley then delivers
     * no callback that would touch a paused fragment, so the progress dialog of a cancelled
     * download is dismissed here; onResume downloads again.
     */
    public void onPause() {
        RequestQueue queue = MainActivity.getRequestQueue(getActivity());
        queue.cancelAll(this);
        if (progressDialog != null)
            progressDialog.dismiss();

        super.onPause();
    }

    private void downloadCollections() {
        // Without a signed-in user nothing is requested, and the cached list stays as loaded in
        // onCreate.
        if (!LoginActivity.isAuthenticated(getActivity()))
            return;

        User currentUser = LoginActivity.session(getActivity());

        // The query is built for the current session user's id.
        String endpoint = "https://open.sticker-service.example/api/collections.json?apikey=API_KEY_PLACEHOLDER" +
                "&user_id=" + currentUser.getId() + "&comments=0&stickers=0&favorites=0&per_page=100000";

        final ProgressDialog dialog;
        // Progress is shown only when there is nothing to display yet; it cannot be cancelled, so
        // the user waits for the response or the error.
        if (collections == null) {
            dialog = new ProgressDialog(getActivity());
            dialog.setMessage(getString(R.string.loading));
            dialog.setCancelable(false);
            dialog.show();
        } else
            dialog = null;

        // Kept in a field so onPause can dismiss it when it cancels the request.
        progressDialog = dialog;

        StringRequest request = new StringRequest(endpoint, new Response.Listener<String>(){
            @Override
            public void onResponse(String s) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    Gson gson = new Gson();
                    // Gson maps the "collections" array into a new list that replaces the field
                    // the adapter reads.
                    collections = gson.fromJson(jsonObject.getJSONArray("collections").toString(), new TypeToken<ArrayList<Collection>>(){}.getType());
                    CollectionsAdapter.cacheCollectionNamesAndIds(getActivity(), collections);
                    adapter.notifyDataSetChanged();
                    // Resizes the window, since the number of visible rows may have changed.
                    fixLayout();
                } catch (JSONException e) {
                    // On malformed JSON the old collections remain, and the progress dialog is
                    // still dismissed below.
                    e.printStackTrace();
                }
                if (dialog != null)
                    dialog.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (dialog != null)
                    dialog.dismiss();
            }
        });
        // The tag lets onPause cancel this request with cancelAll(this).
        request.setTag(this);
        MainActivity.getRequestQueue(getActivity()).add(request);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Sizes the window once the dialog exists, using whatever count is loaded; a download
        // later resizes it again.
        fixLayout();
    }

    private void fixLayout() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        if (getDialog() != null) {
            // Width is 80% of the screen width in pixels; it is not scaled by density.
            int width = (int)(outMetrics.widthPixels * 0.8);
            int rows = Math.min(MAX_ROWS, adapter.getCount());
            // With 5 collections, rows is 3 and height is 3*48 + 24 = 168; with 2 collections it
            // is 2*48 = 96. The extra half row appears only when more rows exist than are shown.
            int height = rows * ROW_HEIGHT + (adapter.getCount() > rows ? ROW_HEIGHT / 2 : 0); // +1/2 extra row if not showing all collections
            height += 70; // agregar altura de boton

            if (showRemoveButton)
                height += 50;


            // Converts dp to pixels; the compound assignment truncates, so 166 dp at density 1.5
            // becomes 249 px.
            height *= outMetrics.density;
            getDialog().getWindow().setLayout(width, height);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Drops the title bar, so fixLayout's height covers only the list and buttons.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return  dialog;
    }

    //
    // Collections Picker adapter
    //
    public class CollectionPickerAdapter extends ArrayAdapter<Collection> {
        int resource;

        public CollectionPickerAdapter(Context context, int resource) {
            super(context, resource);
            this.resource = resource;
        }


        @Override
        public int getCount() {
            // A null list, from an empty cache or before any download, yields 0 rows instead of
            // failing.
            return  collections != null ? collections.size() : 0;
        }

        @Override
        public Collection getItem(int i) {
            // Reads the outer field, so it always sees the latest list assigned by a download.
            return collections.get(i);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View returnView = convertView;
            if (returnView == null)
                returnView = LayoutInflater.from(getContext()).inflate(resource, parent, false);

            Collection collection = getItem(position);

            TextView text1 = (TextView)returnView.findViewById(android.R.id.text1);
            // Each row shows only the collection name.
            text1.setText(collection.name);

            return returnView;
        }
    }
}
