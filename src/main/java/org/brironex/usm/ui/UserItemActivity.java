/*
 * Screen for creating a user or editing the one whose login arrives as an extra. The mode depends
 * on whether that login resolves to a stored user: if it does, the screen edits that user,
 * otherwise it creates one. Views are set up for the mode after layout binding, and the Done item
 * runs the annotation rules on the fields. A successful validation either saves changes after
 * checking the current password or creates a user with an unused login. The Delete item, offered
 * only in edit mode, also demands the current password before removing the user and returning to
 * login.
 */
package org.brironex.usm.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.ConfirmPassword;
import com.mobsandgeeks.saripaar.annotation.Length;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.annotation.Password;

import java.sql.SQLException;
import java.util.List;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.ViewById;
import org.apache.commons.lang3.StringUtils;
import org.brironex.usm.AppMode;
import org.brironex.usm.R;
import org.brironex.usm.models.UserEntity;
import org.brironex.usm.ui.dialog.DialogAction;
import org.brironex.usm.ui.dialog.DialogData;
import org.brironex.usm.ui.dialog.DialogIcon;
import org.brironex.usm.ui.dialog.Resultable;
import org.brironex.usm.utils.UsmUtils;

@EActivity(R.layout.activity_user_item)
public class UserItemActivity extends RootActivity implements Validator.ValidationListener {

	/**
	 * Login of the user to edit; it is left null when the screen is opened to create a user.
	 */
	@Extra
	String userLogin = null;
	private UserEntity user = null;

	@ViewById(R.id.layoutCurrentPassword)
	View layoutCurrentPassword;
	@ViewById(R.id.dividerCurrentPassword)
	View dividerCurrentPassword;

	@ViewById(R.id.editTextCurrentPassword)
	EditText editTextCurrentPassword;

	@Length(min = 3, messageResId=R.string.msg_length_longer_3)
    @NotEmpty(messageResId=R.string.msg_not_empty)
	@ViewById(R.id.editTextLogin)
	TextView editTextLogin;

	@ViewById(R.id.editTextName)
	EditText editTextName;

	@Password(min = 3, messageResId=R.string.msg_length_longer_3)
	@ViewById(R.id.editTextPassword)
	EditText editTextPassword;

    @ConfirmPassword(messageResId=R.string.msg_passwords_mismatch)
	@ViewById(R.id.editTextPasswordConfirm)
	EditText editTextPasswordConfirm;

	/**
	 * Loads the user by login on the first call and caches it in user. A null login or a query
	 * failure leaves user null, so the screen acts in create mode and the lookup is retried on the
	 * next call.
	 */
	public UserEntity getEditedUser() {
		if(user == null) {
			if(userLogin != null) {
				try {
					user = usersService.getByLogin(userLogin);
				} catch (SQLException e) {
					Log.e(getClass().getName(), e.getMessage());
				}
			}
		}
		return user;
	}

	Validator validator;
	/**
	 * Each call may query the database until a user is found, because getEditedUser caches only a
	 * non-null result.
	 */
	public AppMode getOpenMode()
	{
		return getEditedUser() != null ? AppMode.EDIT : AppMode.EDIT_CREATE;
	}

	@Override
	public void afterViews() {
		super.afterViews();

		switch (getOpenMode()) {
			case EDIT: {
				layoutCurrentPassword.setVisibility(View.VISIBLE);
				dividerCurrentPassword.setVisibility(View.VISIBLE);

				// Login is the value the user was looked up by, so in edit mode it is shown but
				// cannot be changed.
				editTextLogin.setText(getEditedUser().getLogin());
				editTextLogin.setEnabled(false);

				editTextName.setText(getEditedUser().getName());
				break;
			}
			case EDIT_CREATE: {
				layoutCurrentPassword.setVisibility(View.GONE);
				dividerCurrentPassword.setVisibility(View.GONE);
				setConfirmDialog(true);
				break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        // The validator checks the annotated fields of this activity and reports back through
        // onValidationSucceeded or onValidationFailed.
        validator = new Validator(this);
        validator.setValidationListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_done, menu);
		// Delete is offered only when an existing user is being edited.
		if(getOpenMode().equals(AppMode.EDIT))
			inflater.inflate(R.menu.menu_delete, menu);

		return true;
	}

	@Override
	protected Intent getPrevActivity() {
		// In create mode the way back leads to the login screen; in edit mode no intent is given.
		return getOpenMode().equals(AppMode.EDIT_CREATE) ? new Intent(this, LoginActivity_.class) : null;
	}

	@OptionsItem
	void itemDone() {
        validator.validate();
	}

	@OptionsItem
	void itemDelete() {
		final Activity activity = this;
		app.dialog(this, new DialogData()
				.title(app.str(R.string.title_confirm))
				.msg(app.str(R.string.msg_delete))
				.icon(DialogIcon.DELETE)
				.positive(DialogAction.OK)
				.negative(DialogAction.CANCEL)
				.result(new Resultable() {
					@Override
					public void onResult(DialogAction action) {
						if (DialogAction.OK.equals(action)) {
							try {
								UserEntity userToDelete = getEditedUser();
								// A wrong current password is raised as SQLException, so the same
								// catch shows it in the warning dialog.
								if (!editTextCurrentPassword.getText().toString().equals(userToDelete.getPassword())) {
									throw new SQLException(app.str(R.string.msg_invalid_password));
								}
								usersService.delete(getEditedUser());
								LoginActivity_.intent(activity).start();
								usersService.logout();
								app.toast(app.str(R.string.msg_delete_success));
							} catch (SQLException e) {
								app.dialog(activity, new DialogData()
										.title(app.str(R.string.title_operation_impossible))
										.msg(e.getMessage())
										.icon(DialogIcon.WARNING)
										.positive(DialogAction.OK)
								);
							}
						}
					}
				})
		);
	}

	@Override
	public void onValidationFailed(List<ValidationError> errors) {
        UsmUtils.onValidationFailed(errors, this);
	}

	@Override
	public void onValidationSucceeded() {

		try {

			switch (getOpenMode()) {
				case EDIT: {

					UserEntity userToEdit = getEditedUser();

					// The typed current password must equal the stored one; otherwise nothing is
					// saved and the error is shown on that field.
					if (editTextCurrentPassword.getText().toString().equals(userToEdit.getPassword())) {
						// A blank new password keeps the stored one, so only the name changes.
						if(StringUtils.isNotBlank(editTextPassword.getText().toString()))
							userToEdit.setPassword(editTextPassword.getText().toString());
						userToEdit.setName(editTextName.getText().toString());
						usersService.save(userToEdit);
						finish();
					} else {
						editTextCurrentPassword.setError(app.str(R.string.msg_invalid_password));
					}
					break;
				}
				case EDIT_CREATE: {

					// Create mode rejects an empty password before any lookup, while edit mode
					// allows it to stay blank.
					if (StringUtils.isEmpty(editTextPassword.getText().toString()))
						editTextPassword.setError(app.str(R.string.msg_not_empty));
					else {
						// A login is taken only if no stored user has it; entering an existing
						// login shows the user-exists message with that login and keeps the screen
						// open.
						if (usersService.getByLogin(editTextLogin.getText().toString()) == null) {
							usersService.create(editTextLogin.getText().toString(), editTextName.getText().toString(), editTextPassword.getText().toString());
							finish();
						} else {
							editTextLogin.setError(String.format(app.str(R.string.msg_user_exists), editTextLogin.getText().toString()));
						}
					}
					break;
				}
			}

		} catch (SQLException e) {
			// Database errors from either mode end here: the message is toasted and logged, and
			// the screen stays open.
			app.toast(e.getMessage());
			Log.e(getClass().getName(), e.getMessage());
		}
	}
}
