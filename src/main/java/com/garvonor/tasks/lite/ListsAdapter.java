/*
 * Backs the lists screen with its own copy of the current account's lists, leaving out any marked
 * as deleting. notifyDataSetChanged rebuilds that copy before telling the view, so each refresh
 * reflects the current account data. Rows show the title at the saved font size, with a background
 * from the theme.
 */
package com.garvonor.tasks.lite;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class ListsAdapter extends BaseAdapter {
    private ArrayList<ListData>     mData;
    private Context                 mContext;
    private SharedPreferences       mPrefs;

    public ListsAdapter(Context context) {
        mContext = context;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        mData = new ArrayList<ListData>();
        // Fills mData right away; before the first sync there is no account data and it stays empty.
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if(v == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.list_row, null);
            // The touch highlight is attached once per new row; recycled rows keep it.
            v.setOnTouchListener(new ListItemOnTouch());
        }

        ListData list = (ListData)getItem(position);
        v.setTag(list);

        TextView title = (TextView) v.findViewById(R.id.title);
        // The font size is saved as a string, so it is parsed here; when unset it defaults to
        // "17".
        title.setTextSize(Float.parseFloat(mPrefs.getString("fontSize", "17")));
        title.setText(list.title);
        v.setBackgroundDrawable(App.singleton.theme.getListBG(list, position));

        return v;
    }

    @Override
    public void notifyDataSetChanged() {
        sync();

        super.notifyDataSetChanged();
    }
    
    /**
     * Clears first, so the copy is empty while there is no account data.
     */
    public void sync() {
    	mData.clear();
    	if (UiAccount.data() == null) return;
    	for (ListData list : UiAccount.data().lists) {
    		if (!list.deleting) mData.add(list);
    	}
    }

    /**
     * Removes only from this copy; the next notifyDataSetChanged re-adds the list unless it is
     * flagged as deleting or gone from the account data.
     */
    public void remove(int index) {
        mData.remove(index);
    }

    public void remove(ListData list) {
        mData.remove(list);
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids shift when the lists change.
        return position;
    }
}
