/*
 * Enumerates the two API environments the code distinguishes, CC and C3.
 */
package graphql.model.util;

public enum ApiEnvironment {

    CC,

    C3

}
