/*
 * Shared singletons: a Jackson ObjectMapper reused by the entity parsers, and a single 500 error
 * instance that is thrown on failures.
 */
package graphql.model.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import graphql.error.CustomGraphQLException;

public class Constants {

    public static final CustomGraphQLException INTERNAL_SERVER_ERROR =
        new CustomGraphQLException(500, "Internal Server Error");

    public static final ObjectMapper MAPPER = new ObjectMapper();

}
