/*
 * Package-private JPA entity for an organization record read from JSON; the snake_case keys
 * stripe_customer_id and billing_email map onto camelCase fields, and unrecognised keys are
 * ignored.
 */
package graphql.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.persistence.Entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Entity
@Data
@AllArgsConstructor
@NoArgsConstructor
@EqualsAndHashCode(callSuper = false)
@JsonIgnoreProperties(ignoreUnknown = true)
class Organization extends BaseEntity {

    private String name;

    private Boolean deactivated;

    @JsonProperty("stripe_customer_id")
    private String stripeCustomerId;

    /**
     * Both timestamps stay raw strings, and nothing here parses them.
     */
    private String created;

    private String modified;

    @JsonProperty("billing_email")
    private String billingEmail;
}
