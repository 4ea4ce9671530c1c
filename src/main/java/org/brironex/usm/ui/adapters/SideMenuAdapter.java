/*
 * Supplies the rows of a navigation drawer list from a fixed set of seven menu entries, each shown
 * with an icon and a localized title. The constructor fills the adapter in display order. getView
 * maps each entry to its drawable and string resource, reusing a recycled row view when the list
 * offers one. The entry itself is stored as the row's tag, so code handling a row can read the
 * entry back from the view.
 */
package org.brironex.usm.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import org.androidannotations.annotations.EBean;
import org.brironex.usm.R;
import org.brironex.usm.ui.menu.MenuItem;

@EBean
public class SideMenuAdapter extends ArrayAdapter<MenuItem> {

    /**
     * Row position in the drawer follows the order of these add calls, so position 0 is HOME and
     * position 6 is EXIT.
     */
    public SideMenuAdapter(Context context) {
        super(context, R.layout.layout_navigation_drawer_list_row);
        add(MenuItem.HOME);
        add(MenuItem.EDIT);
        add(MenuItem.MEASUREMENT);
        add(MenuItem.VIEW);
        add(MenuItem.SYNC);
        add(MenuItem.HELP);
        add(MenuItem.EXIT);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A null convertView means the list has no recycled row to reuse, so a new one is
        // inflated; otherwise the old row's icon and title are overwritten below.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.layout_navigation_drawer_list_row,
                    null);
        }

        MenuItem item = getItem(position);
        if (item != null) {
            ImageView imageViewIcon = (ImageView) convertView.findViewById(R.id.imageViewIcon);
            TextView textViewTitle = (TextView) convertView.findViewById(R.id.textViewTitle);

            // Each of the seven entries added in the constructor has a case here, so every row
            // gets its own icon and title rather than those a recycled row last showed.
            switch (item) {
                case MEASUREMENT:
                    imageViewIcon.setBackgroundResource(R.drawable.menu_measure_vector);
                    textViewTitle.setText(convertView.getResources().getString(R.string.title_measurement));
                    break;
                case EDIT:
                    imageViewIcon.setBackgroundResource(R.drawable.menu_editing_vector);
                    textViewTitle.setText(convertView.getResources().getString(R.string.title_editing));
                    break;
                case VIEW:
                    imageViewIcon.setBackgroundResource(R.drawable.menu_view_vector);
                    textViewTitle.setText(convertView.getResources().getString(R.string.title_view));
                    break;
                case HELP:
                    imageViewIcon.setBackgroundResource(R.drawable.menu_help_vector);
                    textViewTitle.setText(convertView.getResources().getString(R.string.title_help));
                    break;
                case HOME:
                    imageViewIcon.setBackgroundResource(R.drawable.menu_home_vector);
                    textViewTitle.setText(convertView.getResources().getString(R.string.title_home));
                    break;
                case EXIT:
                    imageViewIcon.setBackgroundResource(R.drawable.menu_exit_vector);
                    textViewTitle.setText(convertView.getResources().getString(R.string.title_exit));
                    break;
                case SYNC:
                    imageViewIcon.setBackgroundResource(R.drawable.menu_sync_vector);
                    textViewTitle.setText(convertView.getResources().getString(R.string.title_synchronization));
                    break;
            }
        }

        // The tag is set even when the item is null, so a reused row never keeps the tag of its
        // previous entry.
        convertView.setTag(item);
        return convertView;
    }
}
