/*
 * Loads the phone's contacts on a background task, lists them, and lets the user upload name and
 * mobile-number pairs to a server. onCreateView hides the sync button and starts LoadContacts. Its
 * background step calls readContacts, which walks each contact's data rows, builds ContactModel
 * entries and a JSON body, and, when any contact exists, attaches the sync button's click handler
 * that posts that body with Volley. onPostExecute fills the list and makes the button visible, so
 * the button appears only after the read finishes. The list, adapter, ListView and progress dialog
 * are static fields shared by the task, its callbacks and the request listeners.
 */
package com.calvatro.smsgatewayapp.ui.contacts;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.calvatro.smsgatewayapp.ContactAdapter;
import com.calvatro.smsgatewayapp.ContactModel;
import com.calvatro.smsgatewayapp.Helper;
import com.calvatro.smsgatewayapp.MySingleton;
import com.calvatro.smsgatewayapp.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactsFragment extends Fragment {
    // A unique number to tell the permission for reading contacts. The number can be anything you like.

    private static final Integer MY_PERMISSIONS_REQUEST_READ_CONTACTS= 301;
    private Boolean hasReadContactsPermission = false;
    /**
     * These are static, so every instance of the fragment shares them. readContacts writes
     * arrayList on the background thread, and onPostExecute reads it on the UI thread.
     */
    private static ArrayList<ContactModel> arrayList;
    private static ListView contact_listview;
    private static ContactAdapter adapter;
    private static ProgressDialog pd;
    Button syncButton;
    public Helper theHelper = new Helper();

    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {

        View root = inflater.inflate(R.layout.fragment_contacts, container, false);

        syncButton = root.findViewById(R.id.SyncButton);
        // Stays hidden until onPostExecute shows it, by which point readContacts has built the
        // request body and the click handler.
        syncButton.setVisibility(View.INVISIBLE);

        contact_listview = root.findViewById(R.id.contact_listview);
        initialize();
        return root;
    }

    private void initialize()
    {
        showContactLists();
    }

    public void showContactLists()
    {
        // Each call starts a new task; nothing here cancels an earlier one.
        new LoadContacts().execute();
    }

    private class LoadContacts extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Stored in the static pd so that onPostExecute can dismiss it; the sync click later
            // reuses the same field for its own dialog.
            pd = ProgressDialog.show(getContext(), "Contacts Loading...","Please Wait...");

        }
        @Override
        protected Void doInBackground(Void... params) {

            try {
                // If building the JSON throws, arrayList keeps its previous value, which is null
                // on the first run, and onPostExecute shows the "no contacts" toast.
                arrayList = readContacts();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // A null list and an empty list both go to the toast branch. For example, a phone
            // whose contacts all lack a mobile number yields an empty list.
            if(arrayList != null && arrayList.size() > 0)
            {
                adapter = new ContactAdapter(getContext(),arrayList);
                contact_listview.setAdapter(adapter);

                adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(getContext(),"There is no contacts.",Toast.LENGTH_LONG).show();
            }

            if(pd.isShowing())
                pd.dismiss();

            // The button becomes visible in both branches. If readContacts found no contacts at
            // all, no click handler was attached to it.
            syncButton.setVisibility(View.VISIBLE);


        }
    }

    /**
     * Queries contacts sorted by display name, then for each one queries every Data row with that
     * contact id and folds the rows into one record by MIME type. A contact is added to the list
     * and the JSON array only if a mobile-type number was found; with several mobile rows, the
     * last one read wins. If there are no contacts, it returns an empty list and leaves the button
     * without a handler.
     */
    private ArrayList<ContactModel> readContacts() throws JSONException{

        ArrayList<ContactModel> contact_list = new ArrayList<ContactModel>();
        JSONArray jsonArray = new JSONArray();
        final JSONObject jsonObj = new JSONObject();

        String name,email;
        String number = "";
        String mimeType;
        Uri uri;
        byte[] bArray;
        Bitmap bmp = null;

        File file;
        File cacheDir;

        Uri contentUri = ContactsContract.Contacts.CONTENT_URI;
        Cursor cursor = getContext().getContentResolver().query(contentUri, null, null, null, "display_name ASC ");

        Cursor infoCursor;

        if (cursor.moveToFirst()) {
            do {

                long ourUID = cursor.getLong(cursor.getColumnIndex("_ID"));
                uri = ContactsContract.Data.CONTENT_URI;
                // The id is a long, so the concatenated clause holds only digits after the equals
                // sign.
                String clause = ContactsContract.Data.CONTACT_ID + " = " + ourUID;
                infoCursor = getContext().getContentResolver().query(uri,null,clause,null,null);

                if(infoCursor.moveToFirst()) {
                    email ="";
                    String nickName = "";
                    // Default path, kept unless a Photo row with non-null bytes is found.
                    String filePath = "2131165323";

                    // The name comes from the first data row of the contact.
                    name = infoCursor.getString(infoCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    number = "";

                    do {

                        String temp = "";

                        mimeType = infoCursor.getString(infoCursor.getColumnIndex(ContactsContract.Data.MIMETYPE));

                        // Nickname and organization rows both add lines to nickName. For example,
                        // nickname Bo and company X with title Y give "NickName : Bo\nCompany Name
                        // : X\nTitle : Y\n".
                        if(mimeType.equals(ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)) {
                            temp = "NickName : " + infoCursor.getString(infoCursor.getColumnIndex(ContactsContract.CommonDataKinds.Nickname.NAME)) + "\n";
                            nickName += temp;

                        }


                        if(mimeType.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)){
                            int type = infoCursor.getInt(infoCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));

                            switch(type) {

                                // Only TYPE_MOBILE numbers are kept, so a contact with only a home
                                // or work number is skipped by the check after the loop.
                                case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE :

                                    number =  infoCursor.getString(infoCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                    break;
                            }

                        }

                        if(mimeType.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE))
                        {
                            int type = infoCursor.getInt(infoCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));

                            switch(type) {

                                // Only home and work addresses are added, one line each; other
                                // email types are dropped.
                                case ContactsContract.CommonDataKinds.Email.TYPE_HOME :
                                    temp = "Home Email : " + infoCursor.getString(infoCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS)) +"\n";
                                    email = email + temp;
                                    break;

                                case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
                                    temp = "Work Email : " + infoCursor.getString(infoCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS)) + "\n";
                                    email = email + temp;
                                    break;

                            }

                        }

                        if(mimeType.equals(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)){

                            temp = "Company Name : " + infoCursor.getString(infoCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY)) + "\n";

                            nickName += temp;

                            temp = "Title : " + infoCursor.getString(infoCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE)) + "\n";
                            nickName += temp;
                        }

                        if(mimeType.equals(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE))
                        {
                            // get the data BLOB and see if it's null...
                            bArray = infoCursor.getBlob(infoCursor.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO));

                            if (bArray != null) {

                                bmp = BitmapFactory.decodeByteArray(bArray, 0, bArray.length);

                                cacheDir = getContext().getCacheDir();
                                // The file name joins the cache directory, a fixed prefix, the
                                // contact id and ".png", so a later run overwrites the same file
                                // for that contact.
                                file = new File(cacheDir.getPath() + "/_androhub" + ourUID + ".png");
                                // try-with-resources closes the stream; a write or compress
                                // failure is only printed.
                                try(FileOutputStream out = new FileOutputStream(file)){
                                    bmp.compress(Bitmap.CompressFormat.PNG, 100, out);

                                    out.flush();

                                } catch(Exception e){
                                    e.printStackTrace();
                                }

                                filePath = file.getPath();

                            }
                        }

                    } while(infoCursor.moveToNext());

                    // Contacts without a mobile number are left out of both the displayed list and
                    // the sync body.
                    if (!number.isEmpty()) {

                        JSONObject c = new JSONObject();
                        c.put("name",name);

                        c.put("mobile_no",number);
                        jsonArray.put(c);

                        // The model receives the id as a string, the name, the number, the
                        // accumulated email lines, the photo path and the nickname and
                        // organization text.
                        contact_list.add(new ContactModel(Long.toString(ourUID),name,number,email,filePath,nickName));
                    }

                }
                // Closed for every contact, including one whose data query returned no rows.
                infoCursor.close();

            } while(cursor.moveToNext());


            // Body: {"data":[{"name":"…","mobile_no":"…"}, …]}.
            jsonObj.put("data",jsonArray);

            // Set inside the moveToFirst branch, so it is attached only when at least one contact
            // exists. jsonObj is final, so the handler sends the body as it stands once the loop
            // has finished.
            syncButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    pd = ProgressDialog.show(getContext(), "Synching with Remote Server","Please Wait...");
                    syncButton.setText("Synching...Plase  Wait...");

                    // The URL is the server root, then the contact-sync path, then "&auth_key="
                    // and the key; the key is joined with "&", so the sync path needs its own "?"
                    // query. Passing a non-null body makes Volley send a POST.
                    JsonObjectRequest  jsonObjectRequest = new JsonObjectRequest(theHelper.getServerRootUrl(getContext()) + theHelper.getContactSyncUrl(getContext()) + "&auth_key=" + theHelper.getAuthKey(getContext()), jsonObj, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            try {
                                pd.dismiss();
                                syncButton.setText("Click to Sync With Server");

                                // A response without "status" throws JSONException. The catch
                                // resets the dialog and button the same way but shows no toast.
                                Toast.makeText(getContext(), response.getString("status"), Toast.LENGTH_LONG).show();

                            } catch (JSONException e) {
                                pd.dismiss();
                                syncButton.setText("Click to Sync With Server");
                                e.printStackTrace();
                            }

                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            pd.dismiss();
                            syncButton.setText("Click to Sync With Server");

                            // A null message is treated as no response. Otherwise the text after
                            // the first colon is shown; for example,
                            // "java.net.UnknownHostException: Unable to resolve host" shows "
                            // Unable to resolve host" with its leading space.
                            String res_error = error.getMessage();
                            if (res_error == null) {
                                Toast.makeText(getContext(), "No response from server. Check for your internet connection.", Toast.LENGTH_LONG).show();
                            } else {
                                String[] words=res_error.split(":",2);
                                Toast.makeText(getContext(), words.length > 1 ? words[1] : res_error, Toast.LENGTH_LONG).show();
                            }

                        }
                    }
                    ) {
                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {
                            HashMap<String,String> headers = new HashMap<String, String>();
                            return headers;
                        }

                    };

                    // Added to the shared queue from MySingleton; Volley delivers both listeners
                    // on the main thread, where they update the dialog and button.
                    MySingleton.getInstance(getContext()).addToRequestQueue(jsonObjectRequest);
                }
            });
        }
        cursor.close();

        return contact_list;
    }

}
