/*
 * Reads every contact and its email rows, joins all the emails into one comma-separated string,
 * and posts it to the server through UserInviteListAdapter. When the adapter reports its user
 * list, onAdapterUpdated removes from inviteList each contact that shares an email with a returned
 * user. The adapter holds both lists, and this activity edits inviteList in place before telling
 * the adapter to redraw.
 */
package io.kam.studio.profile;

import android.content.ContentUris;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.widget.Adapter;
import android.widget.Toast;

import com.android.volley.Request;

import io.kam.app.R;
import io.kam.studio.authentication.LoginActivity;
import io.kam.studio.models.User;
import io.kam.studio.util.OnAdapterUpdateListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Find friends from the phone's contacts: the contacts whose email has an account are listed to
 * follow, the others to invite.
 */
public class FindFriendsActivity extends FragmentActivity implements OnAdapterUpdateListener {

    UserInviteListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.find_friends_activity_layout);
        setTitle(R.string.find_friends_contacts);

        // Every contact starts in the invite section, with the emails the server is asked about.
        HashMap<Long, User> contacts = new HashMap<Long, User>();
        ArrayList<User> inviteList = new ArrayList<User>();
        Cursor cursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                User contact = new User();
                // The contact id keys the map so that the email rows below, which carry only
                // CONTACT_ID, can find their contact.
                long id = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                contact.contact_id = "" + id;
                contact.name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                contact.contact_uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
                contact.emails = new ArrayList<String>();
                contacts.put(id, contact);
                inviteList.add(contact);
            }
            cursor.close();
        }

        String emails = "";
        cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Email rows whose contact was not in the first query, or that have no address,
                // are skipped; the rest go both into the contact's list and into the joined
                // string.
                User contact = contacts.get(cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID)));
                String email = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                if (contact != null && email != null) {
                    contact.emails.add(email);
                    // The comma goes before every email but the first, so two emails a and b give
                    // a,b; with no emails the string stays empty.
                    emails += (emails.length() > 0 ? "," : "") + email;
                }
            }
            cursor.close();
        }

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("emails", emails);

        String endpoint = "https://api.collage-studio.example/api/users/find_friends.json?apikey=YOUR_API_KEY";
        User currentUser = LoginActivity.session(this);
        if (currentUser != null) {
            // Without a session the request carries the API key alone.
            endpoint = endpoint + "&auth_token=" + currentUser.auth_token;
        }

        adapter = new UserInviteListAdapter(this, R.layout.user_list_item_layout, null, endpoint, "users", Request.Method.POST, params, this);
        // inviteList is set on the adapter after construction and before update is called.
        adapter.inviteList = inviteList;
        adapter.onAdapterUpdateListener = this;
        ((StickyListHeadersListView) findViewById(R.id.contacts_using_kamio_list)).setAdapter(adapter);
        adapter.update();
    }

    public void onAdapterIsUpdating(Adapter a) {
    }

    public void onAdapterUpdated(Adapter a) {
        // Contacts found among the accounts leave the invite section.
        for (User user : adapter.userList) {
            Iterator<User> iterator = adapter.inviteList.iterator();
            while (iterator.hasNext()) {
                // Matching ignores case; a returned user with no email matches nothing, since
                // equalsIgnoreCase(null) is false.
                for (String email : iterator.next().emails) {
                    if (email.equalsIgnoreCase(user.email)) {
                        // The break ends the email loop right after remove, so the same contact is
                        // never removed twice; contacts with no emails always stay.
                        iterator.remove();
                        break;
                    }
                }
            }
        }
        // The adapter is notified once, after all removals.
        adapter.notifyDataSetChanged();
    }

    public void onAdapterUpdateError(Adapter a) {
        Toast.makeText(this, R.string.error_finding_friends, Toast.LENGTH_SHORT).show();
    }
}
