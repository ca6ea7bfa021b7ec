/*
 * A JPA entity that holds one User, one Organization and a list of Account, built from a Cloud API
 * JSON body by fromResponse through the shared mapper in Constants.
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
import javax.persistence.OneToOne;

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
public class Me extends BaseEntity {

    @OneToOne
    private User user;

    @OneToOne
    private Organization organization;

    /**
     * EAGER loads the accounts together with the entity, not on first access.
     */
    @ManyToMany(fetch = FetchType.EAGER)
    private List<Account> accounts;

    /**
     * Parses a JSON body into this entity; keys with no matching field are skipped because of the
     * class-level ignoreUnknown setting.
     */
    public static Me fromResponse(@Nullable String response) {
        try {
            return Constants.MAPPER.readValue(response, Me.class);
        } catch (IOException e) {
            log.warn("Could not parse response {}", e.getLocalizedMessage());
        }
        // Reached only after readValue threw an IOException, which is logged and not rethrown, so
        // a failed parse ends in the shared INTERNAL_SERVER_ERROR and never in a null result.
        throw Constants.INTERNAL_SERVER_ERROR;
    }
}
