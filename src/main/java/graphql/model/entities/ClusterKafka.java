/*
 * Maps one Kafka cluster from JSON, keeping only its id and display name, which are read from keys
 * spelled like the fields. Any other keys are ignored.
 */
package graphql.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.persistence.Entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Entity
@Data
@Slf4j
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
class ClusterKafka extends BaseEntity {
  private String clusterId;
  private String displayName;
}
