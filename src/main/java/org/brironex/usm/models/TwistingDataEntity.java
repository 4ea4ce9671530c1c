/*
 * Stores one twisting reading at a given depth for a borehole, holding Z angles at 0 and 180 and a
 * Z value. Instances sort ascending by depth and print as that depth.
 */
package org.brironex.usm.models;

import com.j256.ormlite.field.DatabaseField;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@EqualsAndHashCode(callSuper = true)
public class TwistingDataEntity extends IdEntity implements Comparable<TwistingDataEntity> {

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    @Getter
    @Setter
    private BoreholeEntity borehole;

    @DatabaseField
    @Getter
    @Setter
    private Float depth;

    @DatabaseField
    @Getter
    @Setter
    private Float valueZ0 = null;

    @DatabaseField
    @Getter
    @Setter
    private Float valueZ180 = null;

    @DatabaseField
    @Getter
    @Setter
    private Float valueZ = null;

    public TwistingDataEntity() {
        super();
    }

    public TwistingDataEntity(Float valueZ0, Float depth) {
        this.valueZ0 = valueZ0;
        this.depth = depth;
    }

    /**
     * Both values are unboxed, so a null valueZ0 or valueZ180, which is the default, throws
     * NullPointerException; for example 3.5 and 1.0 give 2.5.
     */
    public Float getDelta() {
        return valueZ0 - valueZ180;
    }

    @Override
    public int compareTo(TwistingDataEntity another) {
        // A null argument orders after this one; a null depth on either side throws on unboxing.
        if (another == null) return 1;
        // ascending by depth
        return Float.compare(this.getDepth(), another.getDepth());
    }

    @Override
    public String toString() {
        // Prints 0.0 when no depth is set.
        return String.valueOf(depth == null ? 0f : depth);
    }
}
