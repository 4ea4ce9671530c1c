/*
 * Stores one project: its names, FTP connection settings, owning user and its boreholes. The
 * boreholes collection is not eager, so ORMLite fills it lazily, reading rows only when iterated.
 */
package org.brironex.usm.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;

import java.util.Collection;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
@EqualsAndHashCode(callSuper = true)
public class ProjectEntity extends IdEntity {

    /**
     * Empty-string defaults keep new projects from saving null text.
     */
    @Getter
    @Setter
    @DatabaseField
    private String projectName = "";

    @Getter
    @Setter
    @DatabaseField
    private String objectName = "";

    @Getter
    @Setter
    @DatabaseField
    private String ftpServer = "";

    @Getter
    @Setter
    @DatabaseField
    private String ftpLogin = "";

    @Getter
    @Setter
    @DatabaseField
    private String ftpPassword = "";

    @Getter
    @Setter
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private UserEntity user;

    @Getter
    @Setter
    @ForeignCollectionField()
    Collection<BoreholeEntity> boreholes;
}
