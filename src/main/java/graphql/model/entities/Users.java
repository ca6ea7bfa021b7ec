/*
 * JPA entity wrapping a list of User entities, loaded eagerly through a many-to-many relation,
 * with a factory that builds an instance from a JSON response via the shared Jackson mapper and
 * ignores keys it does not know.
 */
package graphql.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import graphql.model.util.Constants;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nullable;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ManyToMany;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Entity
@Data
@AllArgsConstructor
@NoArgsConstructor
@EqualsAndHashCode(callSuper = false)
@JsonIgnoreProperties(ignoreUnknown = true)
@Slf4j
public class Users extends BaseEntity {

    @ManyToMany(fetch = FetchType.EAGER)
    private List<User> users;

    public static Users fromResponse(@Nullable String response) {
        try {
            return Constants.MAPPER.readValue(response, Users.class);
        } catch (IOException e) {
            log.warn("Could not parse response {}", e.getLocalizedMessage());
        }
        // Only reached when parsing failed: the cause is logged as a warning, then the shared 500
        // error is thrown.
        throw Constants.INTERNAL_SERVER_ERROR;
    }
}
