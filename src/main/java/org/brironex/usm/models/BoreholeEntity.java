/*
 * Stores a borehole as an ORMLite row that links to its project, its user and an optional zero
 * measurement, and holds its depth range, step, axis names and rotations, and twisting settings.
 * Lombok generates the accessors, and the getters written here replace the generated ones. They
 * return fallbacks when the stored limits are null.
 */
package org.brironex.usm.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;

import java.util.Collection;
import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Setter;

@Data
@EqualsAndHashCode(callSuper = true)
public class BoreholeEntity extends IdEntity {
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private ProjectEntity project;
    @Setter
    @DatabaseField
    private String name = "Скважина №";
    @DatabaseField
    private Date createDate;
    @Setter
    @DatabaseField
    private Float depth = 10f;
    @Setter
    @DatabaseField
    private Float upperLimit = 10f;
    @Setter
    @DatabaseField
    private Float lowerLimit = 0f;
    @Setter
    @DatabaseField
    private Float step = 0.5f;
    @Setter
    @DatabaseField
    private String axisNameX = "X";
    @Setter
    @DatabaseField
    private String axisNameY = "Y";
    @Setter
    @DatabaseField
    private Integer axisRotateX = 0;
    @Setter
    @DatabaseField
    private Integer axisRotateY = 90;
    @Setter
    @DatabaseField
    private String description = "";
    @ForeignCollectionField
    @Setter
    Collection<MeasurementEntity> measurements;
    /**
     * Loaded eagerly, so getTwisting(Float) can scan it without another query.
     */
    @ForeignCollectionField(eager = true)
    @Setter
    Collection<TwistingDataEntity> twisting = null;

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    @Setter
    private MeasurementEntity zeroMeasurement = null;
    @Setter
    @DatabaseField
    private Boolean useTwisting = true;
    @Setter
    @DatabaseField
    private Boolean useInclinometerAxis = false;
    @Setter
    @DatabaseField
    private Float stablePoint = 0f;
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private UserEntity user;



    public Float getUpperLimit(){
        // A null upper limit takes the borehole depth instead, so with depth 10 the result is 10.
        return upperLimit == null ? depth : upperLimit;
    }

    public Float getLowerLimit(){
        return lowerLimit == null ? 0F : lowerLimit;
    }

    public Float getLowerMeasurableLimit(){
        // Keeps the lowest measurable point at least one step deep: lower limit 0 with step 0.5
        // gives 0.5, and lower limit 2 gives 2.
        return getLowerLimit() < getStep() ? getStep() : getLowerLimit();
    }

    /**
     * Scans the loaded twisting rows and returns the first one whose depth equals the argument
     * exactly by Float.equals, or null when the collection is null or nothing matches.
     */
    public TwistingDataEntity getTwisting(Float depth){
        if(getTwisting() != null) {
            for (TwistingDataEntity entity : getTwisting()) {
                if (depth.equals(entity.getDepth())) {
                    return entity;
                }
            }
        }
        return null;
    }
}
