/*
 * Parses a response that is a bare JSON array of Kafka clusters, not an object wrapping a list,
 * and stores that list in a JPA entity. Construction goes through fromResponse. A parse failure is
 * logged and becomes the shared error constant.
 */
package graphql.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import graphql.model.util.Constants;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ManyToMany;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Data
@Slf4j
@Entity
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class ClustersKafka extends BaseEntity {

  @ManyToMany(fetch = FetchType.EAGER)
  private List<ClusterKafka> clusters;

  /**
   * Private, so within this class only fromResponse builds an instance that holds a list.
   */
  private ClustersKafka(List<ClusterKafka> clusters) {
    this.clusters = clusters;
  }

  public static ClustersKafka fromResponse(@Nullable String response) {
    try {
      // Reads the array, then wraps it with Arrays.asList. The resulting list is fixed-size, so
      // adding or removing elements throws UnsupportedOperationException.
      final List<ClusterKafka> clusters = Arrays.asList(Constants.MAPPER.readValue(response, ClusterKafka[].class));
      return new ClustersKafka(clusters);
    } catch (IOException e) {
      log.warn("Could not parse response {}", e.getLocalizedMessage());
      throw Constants.INTERNAL_SERVER_ERROR;
    }
  }
}
