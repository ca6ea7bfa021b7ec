/*
 * Describes each remote API call the application can make: the environment it targets, its path
 * suffix, HTTP method, whether a token is required, fixed name/value properties, and the names of
 * its query parameters. A caller first passes query values with setQueryValues, then builds the
 * full URL with getUrl from a base URL. Enum constants are singletons, so the stored query is
 * shared by every user of a constant and persists between calls.
 */
package graphql.model.endpoints;

import static graphql.model.util.ApiEnvironment.C3;
import static graphql.model.util.ApiEnvironment.CC;
import static graphql.model.util.HttpMethod.GET;

import com.google.common.collect.ImmutableMap;

import graphql.model.util.ApiEnvironment;
import graphql.model.util.HttpMethod;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.util.UriComponentsBuilder;

public enum Endpoint {
  // CC endpoints
  ENV_METADATA(CC, "/env_metadata", GET, false, ImmutableMap.of("Accept", "application/json", "Content-Type", "application/json"), null),
  ME(CC, "/me", GET, true, ImmutableMap.of("Accept", "application/json"), null),
  USERS(CC, "/users", GET, true, ImmutableMap.of("Accept", "application/json"), null),
  CLUSTERS(CC, "/clusters", GET, true, ImmutableMap.of("Accept", "application/json"), Collections.singletonList("account_id")),

  // C3 endpoints
  CLUSTERS_KAFKA(C3, "/clusters/kafka", GET, false, ImmutableMap.of("Accept", "application/json"), null);

  public final ApiEnvironment apiEnvironment;
  public final String endpointSuffixUrl;
  public final HttpMethod httpMethod;
  public final boolean requireToken;
  public final Map<String, String> properties;
  /**
   * Parameter names, matched to values by position in setQueryValues; null for endpoints that take
   * no query.
   */
  public final List<String> queryKeys;

  /**
   * Mutable state on a shared enum constant: this is null until setQueryValues succeeds, and it is
   * then overwritten by each later successful call.
   */
  private MultiValueMap<String, String> query;

  Endpoint(ApiEnvironment apiEnvironment, String endpointSuffixUrl, HttpMethod httpMethod, boolean requireToken, Map<String, String> properties, List<String> queryKeys) {
    this.apiEnvironment = apiEnvironment;
    this.endpointSuffixUrl = endpointSuffixUrl;
    this.requireToken = requireToken;
    this.httpMethod = httpMethod;
    this.properties = properties;
    this.queryKeys = queryKeys;
  }

  /**
   * Pairs keys and values by index, with each key getting a single value. For example, CLUSTERS
   * with ["abc"] stores account_id=abc. A null list, or an endpoint without keys, returns early
   * and leaves any earlier query in place.
   */
  public void setQueryValues(@Nullable List<String> queryValues) {
    if (queryKeys == null || queryValues == null) {
      return;
    }

    final Map<String, List<String>> query = new HashMap<>();
    for (int i = 0; i < queryValues.size(); i++) {
      query.put(this.queryKeys.get(i), Collections.singletonList(queryValues.get(i)));
    }
    this.query = new LinkedMultiValueMap<>(query);
  }

  /**
   * Appends the path suffix to the base URL, adds any stored query parameters (for example,
   * "?account_id=abc"), and turns the result into a URL, which throws if it is malformed.
   */
  public URL getUrl(String apiBaseUrl) throws MalformedURLException {
    final String url = UriComponentsBuilder
      .fromUriString(apiBaseUrl.concat(this.endpointSuffixUrl))
      .queryParams(this.query)
      .build()
      .toString();

    return new URL(url);
  }
}
