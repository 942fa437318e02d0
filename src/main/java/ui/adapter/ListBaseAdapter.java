/*
 * BaseAdapter backed by whatever list the subclass returns from getItems, read again on every
 * call.
 */
package ui.adapter;

import android.widget.BaseAdapter;

import java.util.List;

public abstract class ListBaseAdapter<T> extends BaseAdapter {
    public abstract List<T> getItems();

    @Override
    public int getCount() {
        return getItems().size();
    }

    @Override
    public T getItem(int position) {
        return getItems().get(position);
    }

    @Override
    public long getItemId(int position) {
        T item = getItem(position);
        // The id is the item's hashCode, or 0 for null, so equal items share an id.
        return item != null ? item.hashCode() : 0L;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
