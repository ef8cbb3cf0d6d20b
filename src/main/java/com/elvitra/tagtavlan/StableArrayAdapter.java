/*
 * An ArrayAdapter that reports stable ids. Each item's id is its hashCode, so equal items share an
 * id; a null item uses its position.
 */
package com.elvitra.tagtavlan;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

class StableArrayAdapter<T> extends ArrayAdapter<T> {

    StableArrayAdapter(Context context, int resource, List<T> objects) {
        super(context, resource, objects);
    }

    @Override
    public long getItemId(int position) {
        T item = getItem(position);
        return item != null ? item.hashCode() : position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
