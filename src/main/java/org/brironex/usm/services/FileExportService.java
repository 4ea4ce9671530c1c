/*
 * Turns one measurement, with its borehole and project, into the lines of a tab-separated text
 * export. getFileData writes label/value header rows for the project, borehole and measurement,
 * then a blank row and a results heading. It then writes a 20-column header row and one row per
 * angle data entry, all through the private FileBuilder, which gathers fields into a current line
 * and flushes it to a list. The app field is set by the generated FileExportService_ and must be
 * present before getFileData runs, since every label comes from app.str.
 */
package org.brironex.usm.services;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.androidannotations.annotations.App;
import org.androidannotations.annotations.EBean;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.brironex.usm.R;
import org.brironex.usm.UsmApp;
import org.brironex.usm.exceptions.SyncException;
import org.brironex.usm.models.AnglesDataEntity;
import org.brironex.usm.models.BoreholeEntity;
import org.brironex.usm.models.MeasurementEntity;
import org.brironex.usm.models.ProjectEntity;
import org.brironex.usm.models.TwistingDataEntity;

@EBean
public class FileExportService {

    /**
     * Both the borehole and its project must be set, otherwise a SyncException is thrown before
     * anything is built; each header row below is a quoted label followed by its value, separated
     * by a tab.
     */
    public List<String> getFileData(MeasurementEntity measurement) throws SyncException {
        BoreholeEntity borehole = measurement.getBorehole();
        if (borehole == null) {
            throw new SyncException("Невозможно выполнить экспорт: не задана скважина");
        }

        ProjectEntity project = borehole.getProject();
        if (project == null) {
            throw new SyncException("Невозможно выполнить экспорт: не задан проект");
        }

        FileBuilder builder = new FileBuilder();

        //проект
        builder.add(app.str(R.string.exp_file_project_name)).add(project.getProjectName()).line();
        builder.add(app.str(R.string.exp_file_object_name)).add(project.getObjectName()).line();

        //скважина
        builder.add(app.str(R.string.exp_file_borehole_datecreate)).add(borehole.getCreateDate()).line();
        builder.add(app.str(R.string.exp_file_measurement_date)).add(measurement.getDate()).line();
        // The operator falls back to an empty quoted string when no user is attached, so the row
        // still has two fields.
        builder.add(app.str(R.string.exp_file_operator)).add(measurement.getUser() != null ? measurement.getUser().getLogin() : "").line();
        builder.add(app.str(R.string.exp_file_serial)).add(measurement.getInclinometerSerial()).line();
        builder.add(app.str(R.string.exp_file_borehole_name)).add(borehole.getName()).line();
        builder.add(app.str(R.string.exp_file_borehole_comment)).add(borehole.getDescription()).line();
        builder.add(app.str(R.string.exp_file_depth)).add(borehole.getDepth()).line();
        builder.add(app.str(R.string.exp_file_borehole_step)).add(borehole.getStep()).line();
        builder.add(app.str(R.string.exp_file_upper_limit)).add(borehole.getUpperLimit()).line();
        builder.add(app.str(R.string.exp_file_lower_limit)).add(borehole.getLowerLimit()).line();
        builder.add(app.str(R.string.exp_file_axis_x_name)).add(borehole.getAxisNameX()).line();
        builder.add(app.str(R.string.exp_file_axis_x_rotate)).add(borehole.getAxisRotateX()).line();
        builder.add(app.str(R.string.exp_file_axis_y_name)).add(borehole.getAxisNameY()).line();
        builder.add(app.str(R.string.exp_file_axis_y_rotate)).add(borehole.getAxisRotateY()).line();

        // An empty line() call writes a blank row: an empty string followed by the line ending.
        builder.line();
        builder.add(app.str(R.string.exp_file_measurement_results)).line();

        //данные измерений
        builder.add(app.str(R.string.exp_file_borehole_depth));
        builder.add(app.str(R.string.exp_file_angle_x0)).add(app.str(R.string.exp_file_angle_x180)).
                add(app.str(R.string.exp_file_angle_y0)).add(app.str(R.string.exp_file_angle_y180));
        builder.add(app.str(R.string.exp_file_variation_x0)).add(app.str(R.string.exp_file_variation_x180)).
                add(app.str(R.string.exp_file_variation_y0)).add(app.str(R.string.exp_file_variation_y180));
        builder.add(app.str(R.string.exp_file_temperature_0)).add(app.str(R.string.exp_file_temperature_180));
        builder.add(app.str(R.string.exp_file_shift_x)).add(app.str(R.string.exp_file_shift_y));
        builder.add(app.str(R.string.exp_file_incline_x0)).add(app.str(R.string.exp_file_incline_x180)).
                add(app.str(R.string.exp_file_incline_y0)).add(app.str(R.string.exp_file_incline_y180));
        builder.add(app.str(R.string.exp_file_z0)).add(app.str(R.string.exp_file_z180)).add(app.str(R.string.exp_file_z));
        builder.line();

        for (AnglesDataEntity data: measurement.getData()) {
            builder.add(data.getDepth()).
                    add(data.getX0()).add(data.getX180()).add(data.getY0()).add(data.getY180());
            builder.add(data.getVariationX0()).add(data.getVariationX180()).add(data.getVariationY0()).add(data.getVariationY180());
            builder.add(data.getTemperature0()).add(data.getTemperature180());
            // Shift and incline values are written multiplied by 1000, so a stored shift of 0.0025
            // appears as 2.5.
            builder.add(data.getShiftX() * 1000).add(data.getShiftY() * 1000);
            builder.add(data.getInclineX0() * 1000).add(data.getInclineX180() * 1000).add(data.getInclineY0() * 1000).add(data.getInclineY180() * 1000);

            // When no twisting entry exists for this depth, an empty entity stands in, so the
            // three Z columns are still written and the row keeps its 20 fields.
            TwistingDataEntity twisting = borehole.getTwisting(data.getDepth());
            if (twisting == null) {
                twisting = new TwistingDataEntity();
            }

            builder.add(twisting.getValueZ0()).add(twisting.getValueZ180()).add(twisting.getValueZ());
            builder.line();
        }

        return builder.getStrings();
    }

    /**
     * Collects tab-separated fields into the current line and, on line(), moves it to the result
     * list; the list holds each finished line followed by a separate EOL entry, so joining its
     * items in order yields the file text.
     */
    private static class FileBuilder {

        public final String NULL = "NULL";
        public final String TAB = "\t";
        public final String EOL = "\r\n";

        private StringBuilder line;

        private ArrayList<String> result;

        private FileBuilder() {
            line = new StringBuilder();
            result = new ArrayList<>();
        }

        /**
         * Null numbers go through add(String), so they appear as the quoted text "NULL" rather
         * than a bare word.
         */
        public FileBuilder add(Integer value) {
            return value != null ? put(String.valueOf(value)) : add(NULL);
        }

        public FileBuilder add(Float value) {
            return value != null ? put(String.valueOf(value)) : add(NULL);
        }

        public FileBuilder add(Date date) {
            return put(DateFormatUtils.format(date, UsmApp.DATEFORMAT_UI));
        }

        /**
         * Quotes are added around the text as is; a null string becomes the quoted text null
         * through String.format.
         */
        public FileBuilder add(String str) {
            put(String.format("\"%s\"", str));
            return this;
        }

        /**
         * A tab is added only between fields, never before the first field of a line.
         */
        private FileBuilder put(String str) {
            if (line.length() > 0) {
                line.append(TAB);
            }
            line.append(str);
            return this;
        }

        /**
         * Appends the current line and then EOL as two list entries, and resets the buffer for the
         * next row; calling it on an empty buffer yields a blank row.
         */
        public FileBuilder line() {
            result.add(line.toString());
            result.add(EOL);
            line.setLength(0);
            return this;
        }

        public FileBuilder clear() {
            result.clear();
            return this;
        }

        /**
         * A trailing unterminated line is flushed first so its fields are not lost; the returned
         * list is the builder's own list, not a copy.
         */
        public List<String> getStrings() {
            if (line.length() > 0) {
                line();
            }

            return result;
        }
    }

    @App
    UsmApp app;
}
