/*
 * Maps one cluster object from a JSON response and stores it as a JPA entity. Lombok generates the
 * accessors and constructors.
 */
package graphql.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.persistence.Entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * Keys that have no matching field are ignored during parsing, so extra keys in the response do
 * not cause a failure.
 */
@Entity
@Data
@Slf4j
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
class Cluster extends BaseEntity {

  private String name;

  @JsonProperty("account_id")
  private String accountId;

  @JsonProperty("network_ingress")
  private Integer networkIngress;

  @JsonProperty("network_egress")
  private Integer networkEgress;

  private Integer storage;
  private String durability;
  private String status;
  private String endpoint;
  private String region;
  private String created;
  private String modified;

  @JsonProperty("service_provider")
  private String serviceProvider;

  @JsonProperty("organization_id")
  private Integer organizationId;

  @JsonProperty("price_per_hour")
  private Integer pricePerHour;

  @JsonProperty("accrued_this_cycle")
  private Integer accruedThisCycle;

  private String type;

  @JsonProperty("api_endpoint")
  private String apiEndpoint;

  @JsonProperty("internal_proxy")
  private Boolean internalProxy;
}
