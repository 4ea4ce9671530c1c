package org.brironex.usm.ui;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.nononsenseapps.filepicker.AbstractFilePickerActivity;
import com.nononsenseapps.filepicker.AbstractFilePickerFragment;
import com.nononsenseapps.filepicker.FilePickerFragment;
import com.nononsenseapps.filepicker.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * File picker that limits visible files to the extensions passed in EXTRA_EXT_FILTER.
 */
public class FileDialogActivity extends AbstractFilePickerActivity<File> {
    public static final String EXTRA_EXT_FILTER = "org.brironex.usm.EXT_FILTER";
    public static final int FILE_REQUEST = 12;



    @Override
    protected AbstractFilePickerFragment<File> getFragment(
            final @Nullable String startPath,
            final int mode,
            final boolean allowMultiple,
            final boolean allowCreateDir,
            final boolean allowExistingFile,
            final boolean singleClick)
    {

        FilteredFilePickerFragment fragment = new FilteredFilePickerFragment();
        fragment.setArgs(startPath,
                mode, allowMultiple, allowCreateDir, allowExistingFile, singleClick);
        // If the extra is missing this is null, and the fragment then shows every file.
        fragment.setExts(getIntent().getStringArrayListExtra(EXTRA_EXT_FILTER));
        return fragment;
    }

    /**
     * Single selection, folder creation allowed, starting at the external storage root. fileExts
     * must not be null; an empty array hides every file in MODE_FILE and MODE_FILE_AND_DIR.
     */
    public static Intent makeIntent(Context ctx, int fileMode, String[] fileExts){
        Intent i = new Intent(ctx, FileDialogActivity.class);
        i.putStringArrayListExtra(FileDialogActivity.EXTRA_EXT_FILTER, new ArrayList<>(Arrays.asList(fileExts)));
        i.putExtra(EXTRA_ALLOW_MULTIPLE, false);
        i.putExtra(EXTRA_ALLOW_CREATE_DIR, true);
        i.putExtra(EXTRA_MODE, fileMode);
        i.putExtra(EXTRA_START_PATH, Environment.getExternalStorageDirectory().getPath());
        return i;
    }

    public static Intent makeIntent(Context ctx){
        // MODE_DIR is not in the extension-filtered set (MODE_FILE and MODE_FILE_AND_DIR), so the
        // empty list hides nothing extra; in MODE_DIR only directories are listed.
        return makeIntent(ctx, MODE_DIR, new String[0]);
    }

    /**
     * Returns null when the picker is cancelled; data is read only on RESULT_OK. The picker hands
     * back a content Uri, returned as a file Uri whose path is the picked file or folder.
     */
    public static Uri onActivityResultHandler(int requestCode, int resultCode, Intent data){
        return resultCode == RESULT_OK ? Uri.fromFile(Utils.getFileForUri(data.getData())) : null;
    }

    /**
     * Never returns null: a cancelled pick gives an empty list. From API 16 the picks come from
     * ClipData, before that from the EXTRA_PATHS string list.
     */
    public static List<Uri> onActivityResultMultiplieHandler(int requestCode, int resultCode, Intent data){

        List<Uri> result = new ArrayList<>();

        if (resultCode == RESULT_OK) {
            if (data.getBooleanExtra(EXTRA_ALLOW_MULTIPLE, false)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    ClipData clip = data.getClipData();
                    if(clip != null) {
                        for (int i = 0; i < clip.getItemCount(); i++) {
                            result.add(clip.getItemAt(i).getUri());
                        }
                    }
                } else {
                    ArrayList<String> paths = data.getStringArrayListExtra(EXTRA_PATHS);
                    if (paths != null) {
                        for (String path : paths) {
                            result.add(Uri.parse(path));
                        }
                    }
                }
            } else {
                result.add(data.getData());
            }
        }
        return result;
    }

    public static class FilteredFilePickerFragment extends FilePickerFragment {

        List<String> exts = null;

        public void setExts(List<String> exts) {
            this.exts = exts;
        }

        /**
         * Text after the last dot of the whole path, e.g. "/sdcard/log.CSV" gives "CSV"; null when
         * there is no dot.
         */
        private String getExtension(@NonNull File file) {
            String path = file.getPath();
            int i = path.lastIndexOf(".");
            if (i < 0) {
                return null;
            } else {
                return path.substring(i + 1);
            }
        }


        // Files are shown only when their extension is in the filter list (if one is set)
        @Override
        protected boolean isItemVisible(File file) {
            // Directories are always visible. Matching ignores case, and a null extension never
            // matches.
            if(!isDir(file) && (mode == MODE_FILE || mode == MODE_FILE_AND_DIR)){
                if(exts!=null){
                    for(String ext: exts){
                        if(ext.equalsIgnoreCase(getExtension(file))){
                            return true;
                        }
                    }
                    return false;
                }
                return true;
            }
            return isDir(file);
        }
    }
}
