/*
 * Stores an application user keyed by login, with name, password and last login time. Lombok's
 * Data adds setters, equals and hashCode for all fields.
 */
package org.brironex.usm.models;

import com.j256.ormlite.field.DatabaseField;

import java.util.Date;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;

@Data
public class UserEntity {

    @Getter
    @DatabaseField(id = true)
    private String login = "";

    @Getter
    @DatabaseField
    private String name = "";

    @Getter
    @DatabaseField
    private String password = "";

    @Getter
    @Setter
    @DatabaseField
    private Date lastLoginDate;

    public UserEntity() {
    }

    public UserEntity(String login, String name, String password) {
        this.login = login;
        this.name = name;
        this.password = password;
    }

    /**
     * Shows "login (name)", such as "op1 (Operator)", or only the login when name is empty.
     */
    @Override
    public String toString() {
        return name.isEmpty()
                ? String.format("%s", this.login)
                : String.format("%s (%s)", this.login, this.name);
    }
}
