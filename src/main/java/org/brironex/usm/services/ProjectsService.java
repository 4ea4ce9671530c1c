/*
 * Saves, lists and deletes projects through the project DAO of the application object, raising
 * SQLException with the common database error text when a write does not touch exactly one row.
 */
package org.brironex.usm.services;

import android.content.Context;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.brironex.usm.R;
import org.brironex.usm.UsmApp;
import org.brironex.usm.models.BoreholeEntity;
import org.brironex.usm.models.ProjectEntity;

@EBean(scope = EBean.Scope.Singleton)
public class ProjectsService {

    public void save(ProjectEntity project) throws SQLException {
        if (app.getProjectDao().update(project) != 1) {
            throw new SQLException(app.str(R.string.msg_error_db));
        }
    }

    /**
     * The owner is always set to the current user, replacing any user already on the project.
     */
    public void create(ProjectEntity project) throws SQLException {
        //добавим владельца проекта
        project.setUser(usersService.getCurrentUser());

        if (app.getProjectDao().create(project) != 1) {
            throw new SQLException(app.str(R.string.msg_error_db));
        }
    }

    public List<ProjectEntity> list() throws SQLException {
        // Sorting by projectName with COLLATE NOCASE orders names regardless of letter case, so
        // apple sorts next to Apple.
        return app.getProjectDao().queryBuilder().orderByRaw("projectName COLLATE NOCASE").query();
    }

    public List<ProjectEntity> getByUserId(String userId) throws SQLException {
        return app.getProjectDao().queryForEq("user_id", userId);
    }

    public ProjectEntity getById(Long id)  throws SQLException {
        return app.getProjectDao().queryForId(id);
    }

    /**
     * Boreholes are deleted one by one through BoreholesService first; if one fails, its exception
     * stops the loop and the project row stays.
     */
    public void delete(ProjectEntity project) throws SQLException {
        //убираем связанные скважины
        Collection<BoreholeEntity> boreholes = project.getBoreholes();

        //которые не сможем - кинем исключение
        for (BoreholeEntity borehole : boreholes) {
            boreholesService.delete(borehole);
        }

        if (app.getProjectDao().delete(project) != 1) {
            throw new SQLException(app.str(R.string.msg_error_db));
        }
    }

    @App
    UsmApp app;

    @RootContext
    Context context;

    @Bean
    UsersService usersService;

    @Bean
    BoreholesService boreholesService;
}
