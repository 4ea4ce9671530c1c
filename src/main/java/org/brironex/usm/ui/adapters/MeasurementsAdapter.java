/*
 * List adapter for measurements, either all of them or those of one borehole. Each row shows the
 * date, description, inclinometer serial, user and stabilization flag, plus a checkbox. The
 * checked state lives in a list of measurement ids rather than in the row views, so reused rows
 * show the right state and callers can read the selection through getMeasurementIds. update
 * reloads the rows, and selectAll fills or empties the selection.
 */
package org.brironex.usm.ui.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.sql.SQLException;
import java.util.ArrayList;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.brironex.usm.R;
import org.brironex.usm.UsmApp;
import org.brironex.usm.models.MeasurementEntity;
import org.brironex.usm.services.MeasurementsService;

@EBean
public class MeasurementsAdapter extends ArrayAdapter<MeasurementEntity> {

    @Bean
    MeasurementsService measurementsService;

    private static final int layout_id = R.layout.layout_list_row_measurements;

    public MeasurementsAdapter(Context context) {
        super(context, layout_id);
        // Each clear and addAll in update then refreshes the list on its own.
        setNotifyOnChange(true);
    }

    private Long boreholeId = null;

    public Long getBoreholeId() {
        return boreholeId;
    }

    public void setBoreholeId(Long boreholeId) {
        this.boreholeId = boreholeId;
    }

    /**
     * Ids of checked measurements. update does not touch this list, so a selection survives a
     * reload.
     */
    ArrayList<Long> measurementIds = new ArrayList<>();
    public ArrayList<Long> getMeasurementIds() {
        return measurementIds;
    }

    public void setMeasurementIds(ArrayList<Long> measurementIds) {
        this.measurementIds = measurementIds;
    }

    @AfterInject
    public void update(){
        clear();
        try {
            if(boreholeId != null)
                addAll(measurementsService.getByBoreholeId(boreholeId));
            else
                addAll(measurementsService.list());
        } catch (SQLException e) {
            Log.e(getClass().getName(), e.getLocalizedMessage());
        }
    }

    /**
     * Rebuilds the selection from the rows currently loaded, then redraws them so every checkbox
     * matches.
     */
    public void selectAll(boolean checked) {
        measurementIds.clear();
        if(checked) {
            for (int i = 0; i < getCount(); i++) {
                measurementIds.add(getItem(i).getId());
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(layout_id, null);
        }

        MeasurementEntity item = getItem(position);

        if (item != null) {
            TextView textViewTitle= (TextView)convertView.findViewById(R.id.textViewTitle);
            textViewTitle.setText(DateFormatUtils.format(item.getDate(), UsmApp.DATEFORMAT_UI));

            TextView textViewDescriptionValue= (TextView)convertView.findViewById(R.id.textViewDescriptionValue);
            textViewDescriptionValue.setText(item.getDescription());

            TextView textViewSerialValue= (TextView)convertView.findViewById(R.id.textViewSerialValue);
            textViewSerialValue.setText(item.getInclinometerSerial());

            TextView textViewUserName= (TextView)convertView.findViewById(R.id.textViewUserValue);
            // Shown as the login followed by the name in parentheses, or empty when no user is
            // attached.
            textViewUserName.setText(item.getUser()!= null ? String.format("%s (%s)", item.getUser().getLogin(), item.getUser().getName()) : "");

            TextView textViewUseStabValue= (TextView)convertView.findViewById(R.id.textViewUseStabValue);
            textViewUseStabValue.setText(convertView.getResources().getString(item.getStabilizationUsed() ? R.string.str_measure_data_stab_used : R.string.str_measure_data_stab_unused));

            CheckBox checkBox = (CheckBox)convertView.findViewById(R.id.check);
            // The state comes from the id list because the checkbox may belong to a reused row.
            checkBox.setChecked(measurementIds.contains(item.getId()));
            // The id is stored on the checkbox, so the listener knows which measurement it toggles
            // without needing the position.
            checkBox.setTag(item.getId());
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(view.getTag() instanceof Long) {
                        Long id = (Long)view.getTag();
                        // id is a Long object, so remove matches it by value instead of treating
                        // it as an index.
                        if(((CheckBox)view).isChecked())
                            measurementIds.add(id);
                        else
                            measurementIds.remove(id);
                    }
                }
            });
        }

        // The row view carries its measurement as its tag, which is null when the position has
        // none.
        convertView.setTag(item);
        return convertView;
    }
}
