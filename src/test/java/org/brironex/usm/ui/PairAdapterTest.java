package org.brironex.usm.ui;

import org.brironex.usm.R;
import org.brironex.usm.ui.adapters.PairAdapter;
import org.brironex.usm.ui.adapters.PairAdapter_;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The forms find list entries by the key String.valueOf(Float) makes.
 */
public class PairAdapterTest extends AppTestBase {

    @Test
    public void entriesAreFoundByKey() {
        PairAdapter depths = PairAdapter_.getInstance_(app);
        depths.setData(0, 2, 0.5f);
        assertEquals(5, depths.getCount());
        assertEquals(3, depths.getPositionByKey(String.valueOf(1.5f)));
        assertEquals(0, depths.getPositionByKey(null));
        // an unknown key ends on the last entry
        assertEquals(4, depths.getPositionByKey("7.0"));

        // a tenth's steps reach the end without rounding noise
        depths.setData(0, 1, 0.1f);
        assertEquals(11, depths.getCount());
        assertEquals("0.3", depths.getItem(3).toString());
        assertEquals("1.0", depths.getItem(10).toString());

        PairAdapter steps = PairAdapter_.getInstance_(app);
        steps.setData(R.array.measurement_step_list);
        assertEquals(0, steps.getPositionByKey(String.valueOf(0.5f)));
        assertEquals(1, steps.getPositionByKey(String.valueOf(1f)));
    }
}
