package com.calvatro.smsgatewayapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Lists ContactModel rows from the caller's list, which is kept by reference rather than copied.
 * The item id is the position, so ids shift when the list changes.
 */
public class ContactAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<ContactModel> arrayList;

    public ContactAdapter(Context context, ArrayList<ContactModel> arrayList) {
        this.context = context;
        this.arrayList = arrayList;
    }

    @Override
    public int getCount() {
        return this.arrayList.size();
    }

    @Override
    public ContactModel getItem(int i) {
        return this.arrayList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder holder;

        // Final so the click listener below can capture it.
        final ContactModel model = this.arrayList.get(i);

        // Only a fresh row is inflated and has its views looked up. A recycled row brings its
        // holder back through the tag.
        if (convertView == null){
            convertView = layoutInflater.inflate(R.layout.contact_listview, viewGroup, false);

            holder = new ViewHolder();
            holder.contactName = convertView.findViewById(R.id.contactName);
            holder.contactNumber = convertView.findViewById(R.id.contactNumber);

            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }

        //set contact name
        if (!model.getContactName().isEmpty()){
            holder.contactName.setText(model.getContactName());
        }else{
            holder.contactName.setText("No Name");
        }

        //set contact number
        if (!model.getContactNumber().isEmpty()){
            holder.contactNumber.setText(model.getContactNumber());
        }else{
            holder.contactNumber.setText("No Contact Number");
        }

        // The listener is replaced on every bind, so a recycled row toasts its current contact's
        // number, not an earlier one's.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(context, "Mobile Number: "+model.getContactNumber(), Toast.LENGTH_LONG).show();
            }
        });

        return convertView;
    }

    /**
     * Cached view lookups stored in each row's tag.
     */
    private class ViewHolder{
        TextView contactName, contactOtherDetails, contactEmail, contactNumber;
        ImageView contactImage;
    }
}
