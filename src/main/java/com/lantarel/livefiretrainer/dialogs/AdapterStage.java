/*
 * Feeds a list view with stage entries, displaying each stage name in the llstagenames row. New
 * rows are inflated once and tagged with a ViewHolder, and recycled rows reuse it. setSelected
 * records a position in selectedPosition.
 */
package com.lantarel.livefiretrainer.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lantarel.livefiretrainer.R;
import com.lantarel.livefiretrainer.sql.StageMaster;

import java.util.ArrayList;

public class AdapterStage extends BaseAdapter {
    /**
     * Static, so this list is shared by all AdapterStage instances; creating another adapter
     * replaces it for each of them.
     */
    private static ArrayList<StageMaster> stageMasters;
    private LayoutInflater mInflater;
    /**
     * Starts at 0, meaning the first row, until setSelected stores another position.
     */
    private int selectedPosition = 0;

    AdapterStage(Context context, ArrayList<StageMaster> results) {
        stageMasters = results;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return stageMasters.size();
    }

    @Override
    public Object getItem(int position) {
        return stageMasters.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the position as the id, so ids are not tied to a particular stage.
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

        holder.txtName.setText(stageMasters.get(position).getStageName());

        return convertView;
    }

    public void setSelected(int position) {
        selectedPosition = position;
    }

    static class ViewHolder {
        TextView txtName;
    }

}
