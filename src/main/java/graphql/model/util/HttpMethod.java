/*
 * Lists two HTTP request methods, GET and POST, as enum constants.
 */
package graphql.model.util;

public enum HttpMethod {
    GET, POST
}
