/*
 * List adapter that loads boreholes, either all of them or those of one project. Each row shows
 * the name, description, depth, limits, measurement count and date of the latest measurement. The
 * row background is chosen from how recent that measurement is. Loading happens in update, which
 * runs once when the services are injected; a caller that sets a project id must call update again
 * for the filter to take effect.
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
import java.util.Date;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.brironex.usm.R;
import org.brironex.usm.UsmApp;
import org.brironex.usm.models.BoreholeEntity;
import org.brironex.usm.models.MeasurementEntity;
import org.brironex.usm.services.BoreholesService;
import org.brironex.usm.services.MeasurementsService;

@EBean
public class BoreholesAdapter extends ArrayAdapter<BoreholeEntity> {

    @Bean
    BoreholesService boreholesService;
    @Bean
    MeasurementsService measurementsService;

    private static final int layout_id = R.layout.layout_list_row_boreholes;

    public BoreholesAdapter(Context context) {
        super(context, layout_id);
    }

    /**
     * Project filter; null means every borehole is listed.
     */
    private Long projectId = null;

    public Long getProjectId() {
        return projectId;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    /**
     * Replaces the contents with a fresh query result. On SQLException the list stays empty,
     * because clear runs before the query.
     */
    @AfterInject
    public void update(){
        clear();
        try {
            if(projectId != null)
                addAll(boreholesService.getByProjectId(projectId));
            else
                addAll(boreholesService.list());
        } catch (SQLException e) {
            Log.e(getClass().getName(), e.getLocalizedMessage());
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused when the list passes one, so every field below is overwritten.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(layout_id, null);
        }

        BoreholeEntity item = getItem(position);

        if (item != null) {
            TextView textViewTitle= (TextView)convertView.findViewById(R.id.textViewTitle);
            textViewTitle.setText(item.getName());

            TextView textViewDescriptionValue= (TextView)convertView.findViewById(R.id.textViewDescriptionValue);
            textViewDescriptionValue.setText(item.getDescription());

            TextView textViewDepthValue= (TextView)convertView.findViewById(R.id.textViewDepthValue);
            textViewDepthValue.setText(String.valueOf(item.getDepth()));

            TextView textViewLowerLimit= (TextView)convertView.findViewById(R.id.textViewLowerLimit);
            textViewLowerLimit.setText(String.valueOf(item.getLowerLimit()));

            TextView textViewUpperLimit= (TextView)convertView.findViewById(R.id.textViewUpperLimit);
            textViewUpperLimit.setText(String.valueOf(item.getUpperLimit()));

            TextView textViewMeasurementsCountValue= (TextView)convertView.findViewById(R.id.textViewMeasurementsCountValue);
            // A null measurements collection counts as zero.
            textViewMeasurementsCountValue.setText(String.valueOf(item.getMeasurements() != null ? item.getMeasurements().size() : 0));

            TextView textViewLastMeasurementValue = (TextView)convertView.findViewById(R.id.textViewLastMeasurementValue);
			// Проверяем дату последнего замера (возможно он был давно)
			// Если последний замер был сделан не более 24 часов назад, то выделяем скважину зеленым цветом, иначе красным
            String lastMeasurementDate = "";
            boolean isMeasurementDateActual = false;
            try {
                MeasurementEntity lastMeasurement = measurementsService.getLastByBoreholeId(item.getId());
                if(lastMeasurement != null) {
                    // Hours are truncated by integer division: a measurement 23 hours 59 minutes
                    // old gives 23 and counts as recent, while one exactly 24 hours old gives 24
                    // and does not.
                    long timeDiff = new Date().getTime() - lastMeasurement.getDate().getTime();
                    long hoursDiff = timeDiff / (60*60*1000);
                    if(hoursDiff < 24) {
                        isMeasurementDateActual = true;
                    } else {
                        isMeasurementDateActual = false;
                    }
                    lastMeasurementDate = DateFormatUtils.format(lastMeasurement.getDate(), UsmApp.DATEFORMAT_UI);
                }
                // With no measurement at all the flag stays false, so the row is red and the date
                // text is empty.
                convertView.setBackgroundColor(convertView.getResources().getColor(isMeasurementDateActual ? R.color.list_green : R.color.list_red));
            } catch (SQLException e) {
                Log.e(getClass().getName(), e.getMessage());
            }
            textViewLastMeasurementValue.setText(lastMeasurementDate);
        }
        // The entity is stored on the row view as its tag; the tag is null when the position has
        // no item.
        convertView.setTag(item);
        return convertView;
    }
}
