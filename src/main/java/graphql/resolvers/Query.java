/*
 * Serves the root GraphQL queries by reading credentials from the HTTP request headers and
 * forwarding them to CloudService, whose parsed result is returned unchanged. The environment
 * metadata query needs no credentials. The Kafka clusters query sends the Authorization header,
 * and the other queries send the cookie header.
 */
package graphql.resolvers;

import com.coxautodev.graphql.tools.GraphQLQueryResolver;

import graphql.model.entities.Clusters;
import graphql.model.entities.ClustersKafka;
import graphql.model.entities.EnvMetadata;
import graphql.model.entities.Me;
import graphql.model.entities.Users;
import graphql.schema.DataFetchingEnvironment;
import graphql.service.CloudService;
import graphql.servlet.context.DefaultGraphQLServletContext;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class Query implements GraphQLQueryResolver, CookieExtractor {
    @Autowired
    private CloudService cloudService;

    public EnvMetadata envMetadataQuery() {
        return cloudService.envMetadataQuery();
    }

    public Me meQuery(DataFetchingEnvironment env) {
        String cookie = getCookie(env);
        return cloudService.meQuery(cookie);
    }

    public Users usersQuery(DataFetchingEnvironment env) {
        String cookie = getCookie(env);
        return cloudService.usersQuery(cookie);
    }

    /**
     * Kafka clusters are authorised by the Authorization header rather than the session cookie, so
     * a request without that header passes null through.
     */
    public ClustersKafka clustersKafkaQuery(DataFetchingEnvironment env) {
        String authToken = getAuthToken(env);
        return cloudService.clustersKafkaQuery(authToken);
    }

    public Clusters clustersQuery(String accountId, DataFetchingEnvironment env) {
        String cookie = getCookie(env);
        return cloudService.clustersQuery(accountId, cookie);
    }

    @Override
    @Nullable
    public String getCookie(DataFetchingEnvironment env) {
        // The context is assigned to the servlet context type, so these lookups assume the query
        // arrived over HTTP. The Subscription resolver reads its headers from the websocket
        // handshake instead.
        DefaultGraphQLServletContext context = env.getContext();
        return context.getHttpServletRequest().getHeader("cookie");
    }

    @Override
    @Nullable
    public String getAuthToken(DataFetchingEnvironment env) {
        DefaultGraphQLServletContext context = env.getContext();
        return context.getHttpServletRequest().getHeader("Authorization");
    }
}
