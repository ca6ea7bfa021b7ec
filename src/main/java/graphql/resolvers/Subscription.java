/*
 * Serves GraphQL subscriptions over a websocket by returning the publisher that matches each
 * subscription field. Where a publisher needs it, the cookie read from the handshake request is
 * passed along. The three publishers come in through the constructor and are kept for the
 * resolver's lifetime. This class only returns their publishers and never creates or emits events
 * itself.
 */
package graphql.resolvers;

import com.coxautodev.graphql.tools.GraphQLSubscriptionResolver;

import graphql.model.entities.ClustersKafka;
import graphql.model.entities.EnvMetadata;
import graphql.model.entities.Me;
import graphql.publishers.ClustersKafkaPublisher;
import graphql.publishers.EnvMetadataPublisher;
import graphql.publishers.MePublisher;
import graphql.schema.DataFetchingEnvironment;
import graphql.servlet.context.DefaultGraphQLWebSocketContext;

import java.util.List;

import javax.annotation.Nullable;

import lombok.extern.slf4j.Slf4j;

import org.reactivestreams.Publisher;
import org.springframework.stereotype.Component;

@Component
@Slf4j
class Subscription implements GraphQLSubscriptionResolver, CookieExtractor {
    private EnvMetadataPublisher envMetadataPublisher;
    private MePublisher mePublisher;
    private ClustersKafkaPublisher clustersKafkaPublisher;

    Subscription(EnvMetadataPublisher envMetadataPublisher,
                 MePublisher mePublisher,
                 ClustersKafkaPublisher clustersKafkaPublisher) {
        this.envMetadataPublisher = envMetadataPublisher;
        this.mePublisher = mePublisher;
        this.clustersKafkaPublisher = clustersKafkaPublisher;
    }

    Publisher<EnvMetadata> envMetadataSubscription() {
        return envMetadataPublisher.getPublisher();
    }

    Publisher<Me> meSubscription(DataFetchingEnvironment env) {
        String cookie = getCookie(env);
        return mePublisher.getPublisher(cookie);
    }

    Publisher<ClustersKafka> clustersKafkaSubscription(DataFetchingEnvironment env) {
        // getAuthToken here always returns null, so the Kafka clusters publisher is always given a
        // null token.
        String authToken = getAuthToken(env);
        return clustersKafkaPublisher.getPublisher(authToken);
    }

    @Override
    @Nullable
    public String getCookie(DataFetchingEnvironment env) {
        DefaultGraphQLWebSocketContext context = env.getContext();
        // A handshake header can carry several values, and they are joined with commas. For
        // example, ["a=1", "b=2"] becomes "a=1,b=2", while a missing cookie header gives null.
        List<String> cookieParams = context.getHandshakeRequest().getHeaders().get("cookie");
        return (cookieParams != null) ? String.join(",", cookieParams) : null;
    }

    @Override
    @Nullable
    public String getAuthToken(DataFetchingEnvironment env) {
        // No auth token is read from websocket requests
        return null;
    }
}
