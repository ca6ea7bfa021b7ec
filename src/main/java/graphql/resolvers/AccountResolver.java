/*
 * Resolves the clusterCount field of an Account. It reads the caller's cookie header from the HTTP
 * request, fetches that account's clusters through CloudService and returns how many there are.
 */
package graphql.resolvers;

import com.coxautodev.graphql.tools.GraphQLResolver;

import graphql.model.entities.Account;
import graphql.model.entities.Clusters;
import graphql.model.util.Constants;
import graphql.schema.DataFetchingEnvironment;
import graphql.service.CloudService;
import graphql.servlet.context.DefaultGraphQLServletContext;

import javax.annotation.Nullable;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class AccountResolver implements GraphQLResolver<Account>, CookieExtractor {
    @Autowired
    private CloudService cloudService;

    /**
     * A null Clusters result is treated as a server error and thrown, while a null cluster list
     * yields a null count rather than zero. For example, a response listing three clusters gives
     * 3.
     */
    Integer clusterCount(Account account, DataFetchingEnvironment env) {
        String cookie = getCookie(env);
        Clusters clusters = cloudService.clustersQuery(account.getId(), cookie);
        if (clusters == null) {
            throw Constants.INTERNAL_SERVER_ERROR;
        }
        return clusters.getClusters() != null ? clusters.getClusters().size() : null;
    }

    @Override
    @Nullable
    public String getCookie(DataFetchingEnvironment env) {
        DefaultGraphQLServletContext context = env.getContext();
        // getHeader returns null when the request has no cookie header, and CloudService accepts
        // that as a nullable cookie.
        return context.getHttpServletRequest().getHeader("cookie");
    }

    @Override
    @Nullable
    public String getAuthToken(DataFetchingEnvironment env) {
        DefaultGraphQLServletContext context = env.getContext();
        return context.getHttpServletRequest().getHeader("Authorization");
    }
}
