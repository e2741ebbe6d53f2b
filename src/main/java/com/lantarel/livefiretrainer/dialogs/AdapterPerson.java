/*
 * Feeds a list view with person entries, showing each entry's person name in the llstagenames row
 * layout also used for stages and guns. Inflated rows carry a ViewHolder tag, so a recycled row
 * skips findViewById.
 */
package com.lantarel.livefiretrainer.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lantarel.livefiretrainer.R;
import com.lantarel.livefiretrainer.sql.PersonMaster;

import java.util.ArrayList;

public class AdapterPerson extends BaseAdapter {
    /**
     * Static: every AdapterPerson shares this list, and constructing a new adapter swaps it for
     * all existing ones.
     */
    private static ArrayList<PersonMaster> personMasters;
    private LayoutInflater mInflater;

    AdapterPerson(Context context, ArrayList<PersonMaster> results) {
        personMasters = results;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return personMasters.size();
    }

    @Override
    public Object getItem(int position) {
        return personMasters.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an id identifies a row slot, not a person, and changes if the
        // list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.llstagenames, null);
            holder = new ViewHolder();
            holder.txtName = convertView.findViewById(R.id.tvListExerciseName);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.txtName.setText(personMasters.get(position).getPersonName());


        return convertView;
    }

    public void setSelected(int position) {
    }

    static class ViewHolder {
        TextView txtName;
    }

}
