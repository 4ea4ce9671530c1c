package org.brironex.usm.models;

import com.j256.ormlite.field.DatabaseField;

import lombok.Data;

/**
 * Base of the entities stored under a generated numeric id.
 */
@Data
public class IdEntity {
    @DatabaseField(generatedId = true)
    private Long id;
}
