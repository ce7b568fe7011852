package com.calvatro.smsgatewayapp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.ListView;
import android.widget.TextView;

import androidx.navigation.Navigation;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import adminserver.AdminServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The phone's contacts are listed, and Sync posts those with a mobile number. */
public class ContactsTest extends AppTest {

    /** The phone's contacts: Alice has a mobile number and an email, Bob only a home number. */
    public static class PhoneContacts extends ContentProvider {
        private static final String[] DATA = {"display_name", "mimetype", "data1", "data2"};
        static final List<Cursor> dataCursors = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                MatrixCursor c = new MatrixCursor(new String[] {"_id", "display_name"});
                c.addRow(new Object[] {1L, "Alice"});
                c.addRow(new Object[] {2L, "Bob"});
                return c;
            }
            MatrixCursor c = new MatrixCursor(DATA);
            dataCursors.add(c);
            if (selection.equals("contact_id = 1")) {
                c.addRow(new Object[] {"Alice", ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, "alice@example.org", 1});
                c.addRow(new Object[] {"Alice", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "+15550003", 2});
            } else {
                c.addRow(new Object[] {"Bob", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "+15550004", 1});
            }
            return c;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void listsMobileContactsAndSyncs() {
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        AdminServer.Account a = loggedIn();
        HomeActivity activity = home(a);
        Navigation.findNavController(activity, R.id.nav_host_fragment).navigate(R.id.nav_contacts);
        waitFor(() -> activity.findViewById(R.id.contact_listview) != null
                && ((ListView) activity.findViewById(R.id.contact_listview)).getAdapter() != null);
        ListView list = activity.findViewById(R.id.contact_listview);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("+15550003", ((ContactModel) list.getAdapter().getItem(0)).getContactNumber());
        assertEquals(2, PhoneContacts.dataCursors.size());
        for (Cursor c : PhoneContacts.dataCursors) {
            assertTrue(c.isClosed());
        }
        shadowOf(list).populateItems();
        assertEquals("Alice", ((TextView) list.getChildAt(0).findViewById(R.id.contactName)).getText().toString());
        activity.findViewById(R.id.SyncButton).performClick();
        waitForToast("1 contacts synced");
        assertEquals("Alice", a.contacts.get(0).get("name").getAsString());
        assertEquals("+15550003", a.contacts.get(0).get("mobile_no").getAsString());
    }
}
