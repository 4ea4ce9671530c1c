/*
 * Keeps the logged-in user in memory and manages users through the app's user DAO. login fetches
 * the row whose id matches the login, compares passwords and, on a match, stores that user as
 * current and saves a new last-login date; logout only clears it. Create, update and delete each
 * expect exactly one affected row and otherwise throw a SQLException with a localized message.
 * Deletion is refused while projects or boreholes still reference the login.
 */
package org.brironex.usm.services;

import android.content.Context;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.brironex.usm.R;
import org.brironex.usm.UsmApp;
import org.brironex.usm.models.UserEntity;

@EBean(scope = EBean.Scope.Singleton)
public class UsersService {
    private UserEntity currentUser = null;
    @App
    UsmApp app;
    @Bean
    BoreholesService boreholesService;
    @Bean
    ProjectsService projectsService;
    @RootContext
    Context context;

    public UserEntity getCurrentUser() {
        return this.currentUser;
    }

    public boolean login(String login, String password) throws SQLException {
        boolean result = false;
        // The entity only carries the login as the id for queryForSameId; its empty name is never
        // saved.
        UserEntity user = new UserEntity(login, "", password);
        UserEntity dbUser = app.getUserDao().queryForSameId(user);
        // StringUtils.equals treats two nulls as equal, so a null stored password matches a null
        // input.
        if (dbUser != null && StringUtils.equals(user.getPassword(), dbUser.getPassword())) {
            currentUser = dbUser;
            currentUser.setLastLoginDate(new Date());
            save(currentUser);
            result = true;
        }
        return result;
    }

    public void logout() {
        this.currentUser = null;
    }

    public void create(String login, String name, String password) throws SQLException {
        UserEntity user = new UserEntity(login, name, password);
        int insertedRows = app.getUserDao().create(user);
        if (insertedRows != 1) {
            throw new SQLException(app.str(R.string.msg_error_db));
        }
    }

    public List<UserEntity> list() throws SQLException {
        // COLLATE NOCASE sorts logins without regard to case, e.g. "anna" before "Bob".
        return app.getUserDao().queryBuilder().orderByRaw("login COLLATE NOCASE").query();
    }

    public List<UserEntity> listByDate() throws SQLException {
        // Descending, so the most recent login comes first.
        return app.getUserDao().queryBuilder().orderBy("lastLoginDate", false).query();
    }

    public UserEntity getByLogin(String login) throws SQLException {
        return app.getUserDao().queryForSameId(new UserEntity(login, "", ""));
    }

    public void save(UserEntity entity) throws SQLException {
        int updatedRows = app.getUserDao().update(entity);
        if (updatedRows != 1) {
            throw new SQLException(app.str(R.string.msg_error_db));
        }
    }

    public void delete(UserEntity entity) throws SQLException {
        // Projects are checked before boreholes, so a user referenced by both gets the projects
        // message.
        if (CollectionUtils.isNotEmpty(projectsService.getByUserId(entity.getLogin()))) {
            throw new SQLException(app.str(R.string.msg_user_delete_failed_related_projects));
        }
        if (CollectionUtils.isNotEmpty(boreholesService.getByUserId(entity.getLogin()))) {
            throw new SQLException(app.str(R.string.msg_user_delete_failed_related_boreholes));
        }
        int updatedRows = app.getUserDao().delete(entity);
        if (updatedRows != 1) {
            throw new SQLException(app.str(R.string.msg_error_db));
        }
    }
}
