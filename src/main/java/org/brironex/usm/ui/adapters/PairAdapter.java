/*
 * Spinner adapter over key and value pairs, filled from a numeric range, a string array resource
 * or a ready list. Rows show each item's value. getPositionByKey finds the row of a given key, so
 * a spinner can be set to a stored value.
 */
package org.brironex.usm.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Setter;

import org.androidannotations.annotations.App;
import org.androidannotations.annotations.EBean;
import org.brironex.usm.R;
import org.brironex.usm.UsmApp;
import org.brironex.usm.utils.UsmUtils;

@EBean
public class PairAdapter extends ArrayAdapter<PairAdapter.Item> {

    @App
    UsmApp app;

    List<Item> data = new ArrayList<>();

    /**
     * Rebuilds and returns the same list object on each call, so a list returned earlier changes
     * with later calls.
     */
    public List<Item> getData() {
        data.clear();
        for (int i = 0; i < getCount(); i++)
            data.add(getItem(i));
        return data;
    }

    public PairAdapter(Context context) {
        super(context, android.R.layout.simple_spinner_dropdown_item);
    }

	public void setData(float min, float max, float step) {
        clear();
        // Values are kept to the thousandth, so a step of 0.1 adds no rounding noise and reaches max.
        for(float i=min; i<=max; i=UsmUtils.roundDepth(i+step)) {
            // Both key and value are the float's text, so a lookup by key must pass that String.
            add(new Item(String.valueOf(i), String.valueOf(i)));
        }
    }

    public void setData(int arrayId) {
        clear();
        String[] array = app.getResources().getStringArray(arrayId);
        for(String val : array) {
            add(new Item(val, val));
        }
    }

    public void setData(List<Item> data) {
        clear();
        addAll(data);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.layout_field_spinner_item, null);
        }

        TextView textViewItem = (TextView) convertView.findViewById(R.id.textViewItem);
        textViewItem.setText(getItem(position).toString());

        return convertView;
    }

    /**
     * Linear scan that stops at the last row. A null key or an empty adapter gives 0, and a key
     * that is not found gives the last index.
     */
    public int getPositionByKey(Object key) {
        int index = 0;
        if (key != null) {
            for(index = 0; index < getCount()-1 && !getItem(index).getKey().equals(key); index++ ) {}
        }
        return index;
    }

    /**
     * Equality and hash use both key and value.
     */
    @EqualsAndHashCode
    @Setter
    public static class Item
    {
        private Object key;
        private String value;
        public Object getKey() {
            return key;
        }
        public String getValue() {
            return value;
        }

        public Item(Object key, String value)
        {
            this.key = key;
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }


}
