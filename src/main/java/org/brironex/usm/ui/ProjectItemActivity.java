/*
 * Creates or edits a project. getProject loads the project named by the projectId extra, or makes
 * a new one when there is none. readData fills the five text fields from it. The done item runs
 * the Saripaar validator, which requires the project name and object title and leaves the FTP
 * fields free. On success writeData copies the fields back, and the service saves or creates the
 * project according to the open mode before the screen closes.
 */
package org.brironex.usm.ui;

import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;

import java.sql.SQLException;
import java.util.List;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.ViewById;
import org.brironex.usm.AppMode;
import org.brironex.usm.R;
import org.brironex.usm.models.ProjectEntity;
import org.brironex.usm.services.ProjectsService;
import org.brironex.usm.utils.UsmUtils;

@EActivity(R.layout.activity_project_item)
@OptionsMenu(R.menu.menu_done)
public class ProjectItemActivity extends RootActivity implements Validator.ValidationListener  {

    @NotEmpty(messageResId = R.string.msg_not_empty)
    @ViewById(R.id.editTextProjectName)
    TextView editTextProjectName;

    @NotEmpty(messageResId = R.string.msg_not_empty)
    @ViewById(R.id.editTextObjectTitle)
    TextView editTextObjectTitle;

    @ViewById(R.id.editTextFtpUserTitle)
    TextView editTextFtpUserTitle;

    @ViewById(R.id.editTextFtpAddressTitle)
    TextView editTextFtpAddressTitle;

    @ViewById(R.id.editTextFtpPassTitle)
    TextView editTextFtpPassTitle;

    @Extra
    Long projectId;

    @ViewById(R.id.textViewTitle)
    TextView textViewTitle;

    @Bean
    ProjectsService projectsService;

    /**
     * Built in onCreate with this activity as listener, so validate() answers through
     * onValidationFailed or onValidationSucceeded.
     */
    Validator validator;

    ProjectEntity project;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        validator = new Validator(this);
        validator.setValidationListener(this);

    }

    /**
     * A new entity has no id until it is created, which selects EDIT_CREATE. A failed lookup
     * closes the screen in afterViews, before this is asked.
     */
    public AppMode getOpenMode() {
        return getProject().getId() != null ? AppMode.EDIT : AppMode.EDIT_CREATE;
    }

    /**
     * Cached after the first call. With no id a fresh entity is made once and reused, so writeData
     * and save act on the same object. A failed lookup is toasted and logged and leaves null, and
     * the next call tries again.
     */
    public ProjectEntity getProject(){
        if(project==null){
            if(projectId!=null) {
                try {
                    project = projectsService.getById(projectId);
                } catch (SQLException e) {
                    app.toast(e.getMessage());
                    Log.e(getClass().getName(), e.getMessage());
                }
            }
            else{
                project = new ProjectEntity();
            }
        }
        return project;
    }

    @Override
    public void afterViews() {
        super.afterViews();
        // Null only when the lookup by projectId failed.
        if (getProject() == null) {
            finish();
            return;
        }
        readData(getProject());
        switch (getOpenMode()){
            case EDIT_CREATE:
                // Only a new project turns on the confirm dialog.
                setConfirmDialog(true);
                break;
            default: break;
        }

    }

    /**
     * Copies the project's name, object name, FTP server, login and password into their fields.
     */
    private void readData(ProjectEntity entity){
        editTextProjectName.setText(getProject().getProjectName());
        editTextObjectTitle.setText(getProject().getObjectName());
        editTextFtpAddressTitle.setText(getProject().getFtpServer());
        editTextFtpUserTitle.setText(getProject().getFtpLogin());
        editTextFtpPassTitle.setText(getProject().getFtpPassword());
    }

    /**
     * Stores each field's text as typed, an empty string included; only name and object title are
     * checked first.
     */
    private void writeData(ProjectEntity entity){
        entity.setProjectName(editTextProjectName.getText().toString());
        entity.setObjectName(editTextObjectTitle.getText().toString());
        entity.setFtpLogin(editTextFtpUserTitle.getText().toString());
        entity.setFtpPassword(editTextFtpPassTitle.getText().toString());
        entity.setFtpServer(editTextFtpAddressTitle.getText().toString());
    }


    @OptionsItem
    void itemDone() {
        validator.validate();
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        // The errors are handed to UsmUtils with this activity, and the screen stays open for
        // correction.
        UsmUtils.onValidationFailed(errors, this);
    }

    @Override
    public void onValidationSucceeded() {
        ProjectEntity entity = getProject();
        writeData(entity);
        try {
            // The mode is read before saving: a null id means the project is new and gets created,
            // and any other id means it is saved.
            switch (getOpenMode()){
                case EDIT: projectsService.save(entity); break;
                case EDIT_CREATE: projectsService.create(getProject()); break;
                default: break;
            }
        } catch (SQLException e) {
            // A database error is toasted and logged, and the screen still closes on the next
            // line.
            app.toast(e.getMessage());
            Log.e(getClass().getName(), e.getMessage());
        }
        finish();
    }
}
