/*
 * Stand-in for the better-vector-drawable library, which no registry serves: only the members the
 * app calls, written from its callers.
 */
package com.bettervectordrawable;

import android.content.res.Resources;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class VectorDrawableCompat {

    /**
     * Ids of the int fields of the drawable class whose names end in _vector.
     */
    public static int[] findVectorResourceIdsByConvention(Resources resources, Class<?> drawableClass, Convention convention) {
        List<Integer> ids = new ArrayList<>();
        for (Field field : drawableClass.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == int.class
                    && field.getName().endsWith("_vector")) {
                try {
                    ids.add(field.getInt(null));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        int[] result = new int[ids.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ids.get(i);
        }
        return result;
    }

    /**
     * Nothing to do: the SDKs the app runs on load vector drawables themselves.
     */
    public static void enableResourceInterceptionFor(Resources resources, int... ids) {
    }
}
