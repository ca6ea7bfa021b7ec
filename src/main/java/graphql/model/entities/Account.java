/*
 * A JPA entity for an account; its id comes from BaseEntity, Lombok writes its accessors and
 * constructors, and unknown JSON keys are skipped.
 */
package graphql.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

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
public class Account extends BaseEntity {

    private String name;
}
