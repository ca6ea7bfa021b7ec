/*
 * Parses a JSON object whose "clusters" array holds cluster entries into a JPA entity that owns
 * that list. A parse failure is logged and rethrown as a shared error constant.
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
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Data
@Slf4j
@Entity
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class Clusters extends BaseEntity {

  /**
   * Eager fetching loads the cluster list together with its owner.
   */
  @ManyToMany(fetch = FetchType.EAGER)
  private List<Cluster> clusters;

  /**
   * Uses the shared mapper. An IOException is logged with its message and turned into the
   * INTERNAL_SERVER_ERROR constant, so callers never see the checked exception.
   */
  public static Clusters fromResponse(@Nullable String response) {
    try {
      return Constants.MAPPER.readValue(response, Clusters.class);
    } catch (IOException e) {
      log.warn("Could not parse response {}", e.getLocalizedMessage());
      throw Constants.INTERNAL_SERVER_ERROR;
    }
  }
}
