/*
 * Plain JUnit checks on the entities' getters. A borehole's limits fall back when unset, and
 * twisting is looked up by exact depth. A measurement's completeness comes from whether every
 * point has both passes on each axis, and its zero flags come from the borehole's zero
 * measurement.
 */
package org.brironex.usm.models;

import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * A borehole's limits and twisting by depth, and a measurement's completeness.
 */
public class EntitiesTest {

    @Test
    public void boreholeLimitsFallBackAndStayOneStepDown() {
        BoreholeEntity borehole = new BoreholeEntity();
        borehole.setDepth(12f);
        borehole.setUpperLimit(null);
        borehole.setLowerLimit(null);
        // A null upper limit falls back to the depth, 12, and a null lower one to 0. From a lower
        // limit of 0 the measurable limit is 0.5, while from 3 it stays 3.
        assertEquals(12f, borehole.getUpperLimit(), 0f);
        assertEquals(0f, borehole.getLowerLimit(), 0f);
        assertEquals(0.5f, borehole.getLowerMeasurableLimit(), 0f);
        borehole.setLowerLimit(3f);
        assertEquals(3f, borehole.getLowerMeasurableLimit(), 0f);

        // Without a twisting list the lookup gives null.
        assertNull(borehole.getTwisting(1f));
        TwistingDataEntity twisting = new TwistingDataEntity(1f, 1.5f);
        borehole.setTwisting(Arrays.asList(new TwistingDataEntity(1f, 1f), twisting));
        // The match is on the second constructor value and is exact: 1.5 finds the second entry,
        // while 1.4 finds nothing.
        assertSame(twisting, borehole.getTwisting(1.5f));
        assertNull(borehole.getTwisting(1.4f));
    }

    @Test
    public void measurementIsCompleteWithBothAxesEverywhere() {
        BoreholeEntity borehole = new BoreholeEntity();
        AnglesDataEntity full = new AnglesDataEntity(1f, 1f, 0f, 0f, 0f, 1f);
        full.setValues180(-1f, -1f, 0f, 0f, 0f);
        AnglesDataEntity noY = new AnglesDataEntity(1f, 1f, 0f, 0f, 0f, 2f);
        noY.setValues180(-1f, null, 0f, 0f, 0f);

        // The zero measurement's only point lacks Y at 180°, so it supplies a zero for X but not
        // for Y.
        MeasurementEntity zero = new MeasurementEntity(borehole);
        zero.setData(Arrays.asList(noY));
        borehole.setZeroMeasurement(zero);
        MeasurementEntity measurement = new MeasurementEntity(borehole);
        measurement.setData(Arrays.asList(full));
        measurement.calcCompleteness();
        assertTrue(measurement.isComplete());
        assertTrue(measurement.isHasZeroX());
        assertFalse(measurement.isHasZeroY());

        // One point without its Y at 180° clears hasY and completeness, while X stays complete.
        measurement.setData(Arrays.asList(full, noY));
        measurement.calcCompleteness();
        assertTrue(measurement.isHasX());
        assertFalse(measurement.isHasY());
        assertFalse(measurement.isComplete());

        // No data at all leaves every flag false.
        MeasurementEntity empty = new MeasurementEntity(new BoreholeEntity());
        empty.calcCompleteness();
        assertFalse(empty.isHasX() || empty.isHasY() || empty.isComplete());
    }
}
