package graphql.service;

import graphql.model.entities.Clusters;
import graphql.model.entities.ClustersKafka;
import graphql.model.entities.EnvMetadata;
import graphql.model.entities.Me;
import graphql.model.entities.Users;

import javax.annotation.Nullable;

/*
In charge of handling requests to the Cloud Http Service and parsing the responses in a
meaningful manner.
 */
public interface CloudService {
    /**
     *
     * @return the metadata of the C3/CC Environment
     */
    EnvMetadata envMetadataQuery();

    /**
     *
     * @param cookie
     * @return the currently logged in user
     */
    Me meQuery(@Nullable String cookie);

    /**
     *
     * @param cookie
     * @return all users in the C3/CC Environment
     */
    Users usersQuery(@Nullable String cookie);

    /**
     *
     * @param accountId
     * @param cookie
     * @return the clusters accessible to the account specified by the given id
     */
    Clusters clustersQuery(String accountId, @Nullable String cookie);

    /**
     *
     * @param authToken
     * @return the kafka clusters accessible with the given auth token
     */
    ClustersKafka clustersKafkaQuery(@Nullable String authToken);
}
