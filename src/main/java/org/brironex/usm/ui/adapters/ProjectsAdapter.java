/*
 * List adapter that loads every project and shows it as a row with the project name, object name
 * and number of boreholes. update reloads from the projects service and runs once after injection.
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
import org.brironex.usm.R;
import org.brironex.usm.models.ProjectEntity;
import org.brironex.usm.services.ProjectsService;

@EBean
public class ProjectsAdapter extends ArrayAdapter<ProjectEntity> {

    @Bean
    ProjectsService projectsService;

    @AfterInject
    public void update(){
        // Clearing first means a failed query leaves an empty list rather than stale rows.
        clear();
        try {
            addAll(projectsService.list());
        } catch (SQLException e) {
            Log.e(getClass().getName(), e.getLocalizedMessage());
        }
    }

    public ProjectsAdapter(Context context) {
        super(context, R.layout.layout_list_row_projects);
        // clear and addAll in update refresh the list by themselves.
        setNotifyOnChange(true);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.layout_list_row_projects, null);
        }

        ProjectEntity item = getItem(position);

        if (item != null) {
            TextView textViewTitle= (TextView)convertView.findViewById(R.id.textViewTitleValue);
            textViewTitle.setText(item.getProjectName());

            TextView textViewDescriptionValue= (TextView)convertView.findViewById(R.id.textViewObjectValue);
            textViewDescriptionValue.setText(item.getObjectName());

            TextView textViewBoreholesCountValue= (TextView)convertView.findViewById(R.id.textViewBoreholesCountValue);
            // A null borehole collection is shown as 0.
            textViewBoreholesCountValue.setText(String.valueOf(item.getBoreholes() != null ? item.getBoreholes().size() : 0));
        }

        // The project entity is stored on the row view as its tag, which is null when the position
        // has no item.
        convertView.setTag(item);
        return convertView;
    }
}
