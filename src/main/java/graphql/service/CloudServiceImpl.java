package graphql.service;

import graphql.model.endpoints.Endpoint;
import graphql.model.entities.Clusters;
import graphql.model.entities.ClustersKafka;
import graphql.model.entities.EnvMetadata;
import graphql.model.entities.Me;
import graphql.model.entities.Users;

import java.util.Collections;

import javax.annotation.Nullable;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@Transactional
public class CloudServiceImpl implements CloudService {
    @Autowired
    private NetworkService networkService;

    /**
     * Get the environment metadata from the Cloud API
     * @return the Env metadata
     */
    @Override
    public EnvMetadata envMetadataQuery() {
        // Neither cookie nor token is passed, so both headers go out empty.
        String response = networkService.sendHttpRequest(Endpoint.ENV_METADATA);
        return EnvMetadata.fromResponse(response);
    }

    /**
     * Get the currently signed in user from the Cloud API
     * @return the Me node
     */
    @Override
    public Me meQuery(@Nullable String cookie) {
        String response = networkService.sendHttpRequest(Endpoint.ME, cookie);
        return Me.fromResponse(response);
    }

    /**
     * Get the users from the Cloud API
     * @return the Users node
     */
    @Override
    public Users usersQuery(@Nullable String cookie) {
        String response = networkService.sendHttpRequest(Endpoint.USERS, cookie);
        return Users.fromResponse(response);
    }

    /**
     * Get the clusters from the Cloud API
     * @return the Clusters node
     */
    @Override
    public Clusters clustersQuery(String accountId, @Nullable String cookie) {
        Endpoint endpoint = Endpoint.CLUSTERS;
        String response;
        // Endpoint.CLUSTERS is one shared constant, and its query values are changed here. Holding
        // its lock from setting the id until the request is sent keeps concurrent calls from
        // sending another account's id.
        synchronized (endpoint) {
            endpoint.setQueryValues(Collections.singletonList(accountId));
            response = networkService.sendHttpRequest(endpoint, cookie);
        }
        return Clusters.fromResponse(response);
    }

    /**
     * Get the kafka clusters
     * @return the clusters kafka node
     */
    @Override
    public ClustersKafka clustersKafkaQuery(@Nullable String authToken) {
        // Only the token is passed, so the Cookie header goes out empty.
        String response = networkService.sendHttpRequest(Endpoint.CLUSTERS_KAFKA, null, authToken);
        return ClustersKafka.fromResponse(response);
    }

}
