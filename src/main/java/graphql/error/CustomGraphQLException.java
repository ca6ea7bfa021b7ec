package graphql.error;

import graphql.ErrorType;
import graphql.GraphQLError;
import graphql.language.SourceLocation;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * An error from the Cloud API, or from reading its answer. Being a GraphQLError, it reaches the
 * GraphQL client with its message and, under extensions, its HTTP status.
 */
public class CustomGraphQLException extends RuntimeException implements GraphQLError {

    private final int status;

    public CustomGraphQLException(int status, String message) {
        super(message);
        this.status = status;
    }

    @Override
    public List<SourceLocation> getLocations() {
        return null;
    }

    @Override
    public ErrorType getErrorType() {
        return ErrorType.DataFetchingException;
    }

    @Override
    public Map<String, Object> getExtensions() {
        return Collections.singletonMap("status", status);
    }
}
