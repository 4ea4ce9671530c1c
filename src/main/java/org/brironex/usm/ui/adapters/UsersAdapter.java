/*
 * Lists stored users in a spinner dropdown, loaded from UsersService in the order its listByDate
 * call returns. update refills the adapter and runs once after injection. getView shows each user
 * as the login, followed by the name in parentheses when the name is not blank.
 */
package org.brironex.usm.ui.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.sql.SQLException;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.apache.commons.lang3.StringUtils;
import org.brironex.usm.R;
import org.brironex.usm.models.UserEntity;
import org.brironex.usm.services.UsersService;

@EBean
public class UsersAdapter extends ArrayAdapter<UserEntity> {

    @RootContext
    Context context;
    @Bean
    UsersService userService;

    public UsersAdapter(Context context) {
        super(context, android.R.layout.simple_spinner_dropdown_item);
    }

    /**
     * clear comes first so repeated calls replace the list rather than append to it; on an
     * SQLException the error is logged and the adapter is left empty.
     */
    @AfterInject
    public void update(){
        clear();
        try {
            addAll(userService.listByDate());
        } catch (SQLException e){
            Log.e(getClass().getName(), e.getLocalizedMessage());
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UserEntity user = getItem(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.layout_field_spinner_item,
                    null);
        }
        TextView textView = (TextView) convertView.findViewById(R.id.textViewItem);
        // For login "op1" and name "Field" the label is "op1 (Field)"; with a blank or
        // whitespace-only name only "op1" is shown.
        StringBuilder value = new StringBuilder(user.getLogin());
        if (StringUtils.isNotBlank(user.getName())){
            value.append(String.format(" (%s)", user.getName()));
        }
        textView.setText(value);
        return convertView;

    }
}
