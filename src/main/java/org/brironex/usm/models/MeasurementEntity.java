/*
 * Persists one inclinometer measurement, linked to a borehole and a user, with its angle rows
 * loaded eagerly through the foreign collection. calcCompleteness reads those rows and the
 * borehole's zero measurement to set the has-axis flags and complete. Those flags and selected
 * carry no DatabaseField annotation, so ORMLite does not store them and they keep their defaults
 * after each load until calcCompleteness or a setter changes them.
 */
package org.brironex.usm.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;

import java.util.Collection;
import java.util.Date;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
@EqualsAndHashCode(callSuper = true)
public class MeasurementEntity extends IdEntity {

    @Getter
    @Setter
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private BoreholeEntity borehole;

    @Getter
    @Setter
    @DatabaseField
    private Date date;

    @Getter
    @Setter
    @DatabaseField
    private String inclinometerSerial = "";

    @Getter
    @Setter
    @DatabaseField
    private Boolean stabilizationUsed = false;

    @Getter
    @Setter
    @DatabaseField
    private String description = "";

    @Getter
    @Setter
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private UserEntity user;

    @Getter
    @Setter
    @ForeignCollectionField(eager = true)
    Collection<AnglesDataEntity> data;

    @Getter
    @Setter
    boolean hasX = true;

    @Getter
    @Setter
    boolean hasY = true;

    @Getter
    @Setter
    boolean hasZeroX = true;
    @Getter
    @Setter
    boolean hasZeroY = true;

    @Getter
    @Setter
    boolean complete = true;

    @Getter
    @Setter
    boolean selected = false;

    public MeasurementEntity() {
        super();
    }

    public MeasurementEntity(BoreholeEntity bh) {
        borehole = bh;
    }

    /**
     * Flags are only ever cleared here, never set back to true, so call it once the rows are
     * loaded; borehole must be non-null. For example, one row whose dY is null gives hasY false
     * and so complete false, while zero-measurement gaps never affect complete.
     */
    public void calcCompleteness() {
        if (getData() != null) {
            for (AnglesDataEntity item : getData()) {
                if (item.getDX() == null) hasX = false;
                if (item.getDY() == null) hasY = false;
            }
        } else {
            hasX = false;
            hasY = false;
        }

        if (borehole.getZeroMeasurement() != null) {
            for (AnglesDataEntity point : borehole.getZeroMeasurement().getData()) {
                if (point.getDX() == null) hasZeroX = false;
                if (point.getDY() == null) hasZeroY = false;
            }
        }

        complete = hasX && hasY;
    }

    /**
     * Builds a new all-zero row each call, independent of this measurement's data.
     */
    public AnglesDataEntity getZeroPointData() {
        AnglesDataEntity depthData = new AnglesDataEntity(0F, 0F, 0F, 0F, 0F, 0F);
        depthData.setValues180(0f, 0f, 0f, 0f, 0f);
        return depthData;
    }
}
