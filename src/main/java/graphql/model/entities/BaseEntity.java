/*
 * Shared superclass giving each entity a string id as its JPA primary key.
 */
package graphql.model.entities;

import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

import lombok.Data;

@MappedSuperclass
@Data
public abstract class BaseEntity {

    @Id
    private String id;
}
