package org.brironex.usm.utils;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.mobsandgeeks.saripaar.ValidationError;

import java.util.List;

public class UsmUtils {

    /**
     * Shows each validation error on its text field, or as a toast for any other view.
     */
    public static void onValidationFailed(List<ValidationError> errors, Activity activity) {
        for (ValidationError error : errors) {
            View view = error.getView();
            String message = error.getCollatedErrorMessage(activity);
            if (view instanceof EditText) {
                ((EditText) view).setError(message);
            } else {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * A depth kept to the millimetre, so sums of fractional steps add no float noise.
     */
    public static float roundDepth(float depth) {
        return Math.round(depth * 1000) / 1000f;
    }
}
