/*
 * Sends HTTP requests to the Cloud API described by an Endpoint and returns the response body as a
 * string. Spring passes configuration through the two setters into static fields, and each request
 * resolves its URL against the base URL that setApiBaseUrl stored. The overloads fill missing
 * credentials with null and all lead into one wrapper. That wrapper turns I/O failures into the
 * shared internal server error, while non-200 responses become a CustomGraphQLException carrying
 * the status code and message.
 */
package graphql.service;

import com.google.common.base.Strings;

import graphql.error.CustomGraphQLException;
import graphql.model.endpoints.Endpoint;
import graphql.model.util.ApiEnvironment;
import graphql.model.util.Constants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@Transactional
class NetworkService {
    /**
     * These fields are static, so every instance shares the values the setters last wrote.
     */
    private static boolean USE_CC;
    private static ApiEnvironment API_ENVIRONMENT;
    private static String API_BASE_URL;

    @Nullable
    private String sendHttpRequestImpl(Endpoint endpoint, @Nullable String cookie, @Nullable String authToken) throws IOException, CustomGraphQLException {
        final URL url = endpoint.getUrl(API_BASE_URL);
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Connecting and reading each give up after 15 seconds. A timeout surfaces as an
        // IOException and so becomes the internal server error.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        connection.setRequestMethod(endpoint.httpMethod.name());
        // Both credential headers are always sent, as empty strings when absent.
        connection.setRequestProperty("Cookie", (cookie != null) ? cookie : "");
        connection.setRequestProperty("Authorization", (authToken != null) ? authToken : "");
        // Endpoint-specific headers are applied last, so one named Cookie or Authorization would
        // replace the value set above.
        for (Map.Entry<String, String> e : endpoint.properties.entrySet()) {
            connection.setRequestProperty(e.getKey(), e.getValue());
        }

        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), Charset.forName("UTF-8")))) {
                // Lines are joined with no separator, so line breaks in the body are dropped. A
                // body split across two lines as "{" and "}" comes back as "{}".
                return in.lines().collect(Collectors.joining());
            } catch (UncheckedIOException e) {
                // Reading through lines() wraps I/O errors in an unchecked exception. Unwrapping
                // restores the IOException, so sendHttpRequest handles it like any other network
                // failure.
                throw e.getCause();
            } finally {
                connection.disconnect();
            }
        } else {
            log.warn("Could not fetch data from {}: {}, {}",
                    endpoint.endpointSuffixUrl,
                    connection.getResponseCode(),
                    connection.getResponseMessage());
            throw new CustomGraphQLException(connection.getResponseCode(), connection.getResponseMessage());
        }
    }

    /**
     * Catch non-expected error and simplify the interface for fetching endpoint data.
     *
     * @param endpoint
     * @param cookie
     * @return the body of the response if responseCode 200, throws otherwise
     * @throws CustomGraphQLException
     */
    @Nullable
    String sendHttpRequest(Endpoint endpoint, @Nullable String cookie, @Nullable String authToken) throws CustomGraphQLException {
        try {
            return sendHttpRequestImpl(endpoint, cookie, authToken);
        } catch (IOException e) {
            log.error("Could not process http request {}", e.getLocalizedMessage());
            throw Constants.INTERNAL_SERVER_ERROR;
        }
    }

    @Nullable
    String sendHttpRequest(Endpoint endpoint) throws CustomGraphQLException {
        return this.sendHttpRequest(endpoint, null, null);
    }

    @Nullable
    String sendHttpRequest(Endpoint endpoint, @Nullable String cookie) throws CustomGraphQLException {
        return this.sendHttpRequest(endpoint, cookie, null);
    }

    /**
     * Sets the value for USE_CC and consequently the ApiEnvironment provided a String.
     *
     * @param useCc
     */
    @Value("${USE_CC:#{false}}")
    public void setUseCc(String useCc) {
        // parseBoolean is true only for "true" in any letter case, so a value such as "yes"
        // selects C3.
        USE_CC = Boolean.parseBoolean(useCc);
        API_ENVIRONMENT = USE_CC ? ApiEnvironment.CC : ApiEnvironment.C3;
    }

    @Value("${API_BASE_URL:#{null}}")
    public void setApiBaseUrl(String apiBaseUrl) {
        // An empty or missing property falls back to the API_BASE_URL environment variable. If
        // that is also absent, the setter throws IllegalStateException and bean creation fails.
        if (Strings.isNullOrEmpty(apiBaseUrl)) {
            API_BASE_URL = System.getenv("API_BASE_URL");
            if (API_BASE_URL == null) {
                log.error("API_BASE_URL was not set in the ENV");
                throw new IllegalStateException("Could not set a value for API_BASE_URL");
            }
        } else {
            API_BASE_URL = apiBaseUrl;
        }
        try {
            // The URL is built only to check the configured value; a malformed one also throws
            // IllegalStateException.
            URL url = new URL(API_BASE_URL);
            log.info("API_BASE_URL=" + url.toString());
        } catch (MalformedURLException e) {
            log.error("Could not create a URL from API_BASE_URL=" + API_BASE_URL);
            throw new IllegalStateException("API_BASE_URL=" + API_BASE_URL + " is not a valid URL");
        }
    }
}
