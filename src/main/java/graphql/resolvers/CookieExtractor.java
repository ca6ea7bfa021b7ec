package graphql.resolvers;

import graphql.schema.DataFetchingEnvironment;

import javax.annotation.Nullable;

/**
 * Implemented separately for HTTP resolvers and websocket subscriptions, because each reads
 * headers from a different context.
 */
public interface CookieExtractor {
    /**
     *  Extract session cookie from the current ws or http request
     * @param env the data fetching env
     * @return the cookie
     */
    @Nullable
    String getCookie(DataFetchingEnvironment env);

    /**
     * Extracts the auth token from the current ws or http request
     * @param env the data fetching env
     * @return the auth token
     */
    @Nullable
    String getAuthToken(DataFetchingEnvironment env);
}
