/*
 * Starts the whole server on a random port and points its API_BASE_URL at a small HTTP server
 * inside the test, which answers from shared maps and records each request. Each test fills
 * ANSWERS and STATUSES, sends a GraphQL query over HTTP or a subscription over a websocket, then
 * checks both the JSON the client got and the query string and headers the Cloud API received. The
 * maps are static because the stub is built in a static method before the Spring context exists,
 * and reset clears them before each test. One test starts a second application and then puts the
 * running server's base URL back, since that setting is static.
 */
package graphql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Runs the server against a Cloud API answered by an HTTP server inside the test.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ApplicationTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Answers of the Cloud API by path, or by path and query where both are given. */
    private static final Map<String, String> ANSWERS = new ConcurrentHashMap<>();
    /**
     * HTTP status to answer with, by path only; a path with no entry gets 200.
     */
    private static final Map<String, Integer> STATUSES = new ConcurrentHashMap<>();
    /** The last request that reached each path. */
    private static final Map<String, Seen> SEEN = new ConcurrentHashMap<>();
    /**
     * Kept so the base URL of the running server can be restored after a test that starts a second
     * application.
     */
    private static String cloudApiUrl;

    /**
     * Empty strings here mean the header arrived but was empty, while null means it was missing
     * or, for query, that the URI had no query.
     */
    record Seen(String query, String cookie, String authorization) {
    }

    @LocalServerPort
    private int port;

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private ApplicationContext context;

    /**
     * Runs before the Spring context is built, so the stub is already listening when the server
     * first reads API_BASE_URL.
     */
    @DynamicPropertySource
    static void cloudApi(DynamicPropertyRegistry registry) throws IOException {
        // Port 0 lets the system pick a free port on the loopback address, and the real port is
        // read back after start.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            URI uri = exchange.getRequestURI();
            // Each request replaces the previous entry for its path, so a test that hits one path
            // several times sees only the last request.
            SEEN.put(uri.getPath(), new Seen(uri.getQuery(),
                exchange.getRequestHeaders().getFirst("Cookie"),
                exchange.getRequestHeaders().getFirst("Authorization")));
            // The request URI is relative, so toString gives path plus query, such as
            // /clusters?account_id=a1; that exact key wins, then the bare path, and else an empty
            // body.
            String answer = ANSWERS.getOrDefault(uri.toString(), ANSWERS.getOrDefault(uri.getPath(), ""));
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            // An empty body passes length 0, which HttpServer treats as a chunked body of unknown
            // length that close then ends.
            exchange.sendResponseHeaders(STATUSES.getOrDefault(uri.getPath(), 200), body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        cloudApiUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        registry.add("API_BASE_URL", () -> cloudApiUrl);
    }

    /**
     * Clears the shared maps so answers, statuses and seen requests from one test cannot leak into
     * the next.
     */
    @BeforeEach
    void reset() {
        ANSWERS.clear();
        STATUSES.clear();
        SEEN.clear();
    }

    /**
     * A null header sends only the content type; the reply is parsed whole, so tests can read
     * /data or /errors from it.
     */
    private JsonNode post(String query, String header, String value) throws IOException {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        if (header != null) {
            headers.set(header, value);
        }
        String body = rest.postForObject("/graphql", new HttpEntity<>(Map.of("query", query), headers), String.class);
        return MAPPER.readTree(body);
    }

    @Test
    void envMetadataQuery() throws IOException {
        // The extra other key checks that the server ignores fields it does not know.
        ANSWERS.put("/env_metadata", "{\"clouds\": [{\"id\": \"aws\", \"name\": \"AWS\"}], \"other\": 1}");
        JsonNode answer = post("{ envMetadataQuery { clouds { id name } } }", null, null);
        assertEquals("[{\"id\":\"aws\",\"name\":\"AWS\"}]", answer.at("/data/envMetadataQuery/clouds").toString());
        // With neither header on the GraphQL request, the Cloud API still gets Cookie and
        // Authorization, both empty, not missing.
        assertEquals(new Seen(null, "", ""), SEEN.get("/env_metadata"));
    }

    @Test
    void meQueryForwardsTheCookie() throws IOException {
        ANSWERS.put("/me", "{\"user\": {\"id\": \"u1\", \"first_name\": \"Ann\", \"last_name\": \"Lee\", \"email\": \"a@x\"},"
            + " \"organization\": {\"id\": 7, \"name\": \"Org\", \"billing_email\": \"b@x\", \"stripe_customer_id\": \"cus\"},"
            + " \"accounts\": [{\"id\": \"acc\", \"name\": \"Main\"}]}");
        JsonNode me = post("{ meQuery { user { id firstName lastName email }"
            + " organization { id name billingEmail stripeCustomerId } accounts { id name } } }", "Cookie", "session=s1")
            .at("/data/meQuery");
        assertEquals("{\"id\":\"u1\",\"firstName\":\"Ann\",\"lastName\":\"Lee\",\"email\":\"a@x\"}", me.get("user").toString());
        // The organization id arrives as the number 7 and leaves as the string "7".
        assertEquals("{\"id\":\"7\",\"name\":\"Org\",\"billingEmail\":\"b@x\",\"stripeCustomerId\":\"cus\"}",
            me.get("organization").toString());
        assertEquals("[{\"id\":\"acc\",\"name\":\"Main\"}]", me.get("accounts").toString());
        assertEquals("session=s1", SEEN.get("/me").cookie());
    }

    @Test
    void usersQueryForwardsTheCookie() throws IOException {
        ANSWERS.put("/users", "{\"users\": [{\"id\": \"u1\", \"first_name\": \"Ann\"}, {\"id\": \"u2\", \"first_name\": \"Bo\"}]}");
        JsonNode users = post("{ usersQuery { users { id firstName } } }", "Cookie", "session=s1");
        assertEquals("[{\"id\":\"u1\",\"firstName\":\"Ann\"},{\"id\":\"u2\",\"firstName\":\"Bo\"}]",
            users.at("/data/usersQuery/users").toString());
        assertEquals(new Seen(null, "session=s1", ""), SEEN.get("/users"));
    }

    @Test
    void clustersQuerySendsTheAccountId() throws IOException {
        // Keyed by path and query, so this answer is returned only when the accountId argument
        // becomes account_id=acc-1 in the query string.
        ANSWERS.put("/clusters?account_id=acc-1", "{\"clusters\": [{\"id\": \"c1\", \"account_id\": \"acc-1\","
            + " \"network_ingress\": 5, \"service_provider\": \"aws\", \"internal_proxy\": true}]}");
        JsonNode clusters = post("{ clustersQuery(accountId: \"acc-1\") { clusters { id accountId networkIngress"
            + " serviceProvider internalProxy } } }", "Cookie", "session=s1");
        assertEquals("[{\"id\":\"c1\",\"accountId\":\"acc-1\",\"networkIngress\":5,\"serviceProvider\":\"aws\","
            + "\"internalProxy\":true}]", clusters.at("/data/clustersQuery/clusters").toString());
        assertEquals(new Seen("account_id=acc-1", "session=s1", ""), SEEN.get("/clusters"));
    }

    @Test
    void clustersKafkaQueryForwardsTheAuthorization() throws IOException {
        ANSWERS.put("/clusters/kafka", "[{\"clusterId\": \"k1\", \"displayName\": \"One\"}]");
        JsonNode clusters = post("{ clustersKafkaQuery { clusters { clusterId displayName } } }", "Authorization", "Bearer t");
        assertEquals("[{\"clusterId\":\"k1\",\"displayName\":\"One\"}]",
            clusters.at("/data/clustersKafkaQuery/clusters").toString());
        assertEquals(new Seen(null, "", "Bearer t"), SEEN.get("/clusters/kafka"));
    }

    @Test
    void accountClusterCountAsksForEachAccountsClusters() throws IOException {
        // Each account's clusterCount comes from its own clusters request: a1 gets two clusters
        // and a2 one, giving counts 2 and 1.
        ANSWERS.put("/me", "{\"accounts\": [{\"id\": \"a1\"}, {\"id\": \"a2\"}]}");
        ANSWERS.put("/clusters?account_id=a1", "{\"clusters\": [{\"id\": \"c1\"}, {\"id\": \"c2\"}]}");
        ANSWERS.put("/clusters?account_id=a2", "{\"clusters\": [{\"id\": \"c3\"}]}");
        JsonNode accounts = post("{ meQuery { accounts { id clusterCount } } }", "Cookie", "session=s1");
        assertEquals("[{\"id\":\"a1\",\"clusterCount\":2},{\"id\":\"a2\",\"clusterCount\":1}]",
            accounts.at("/data/meQuery/accounts").toString());
        // SEEN holds only the last of the two /clusters requests, so only its cookie is checked.
        assertEquals("session=s1", SEEN.get("/clusters").cookie());
    }

    @Test
    void aFailedCloudAnswerReachesTheClientWithItsStatus() throws IOException {
        // The 401 is sent with an empty body; the client should get a message ending in
        // Unauthorized and the status 401 under extensions.
        STATUSES.put("/users", 401);
        JsonNode error = post("{ usersQuery { users { id } } }", null, null).at("/errors/0");
        assertTrue(error.get("message").asText().endsWith("Unauthorized"), error.toString());
        assertEquals(401, error.at("/extensions/status").asInt());
    }

    @Test
    void anUnparsableAnswerIsAnInternalServerError() throws IOException {
        // A body that is not JSON should reach the client as status 500 with a message ending in
        // Internal Server Error.
        ANSWERS.put("/env_metadata", "not json");
        JsonNode error = post("{ envMetadataQuery { clouds { id } } }", null, null).at("/errors/0");
        assertTrue(error.get("message").asText().endsWith("Internal Server Error"), error.toString());
        assertEquals(500, error.at("/extensions/status").asInt());
    }

    @Test
    void anApiBaseUrlThatIsNotAUrlRefusesToStart() {
        try {
            // Starts a second application with a base URL that cannot parse; startup must fail.
            Exception e = assertThrows(Exception.class,
                () -> SpringApplication.run(Application.class, "--server.port=0", "--API_BASE_URL=not a url"));
            // Walks to the innermost cause, since the startup failure arrives wrapped and only the
            // root carries the message about API_BASE_URL.
            Throwable cause = e;
            while (cause.getCause() != null) {
                cause = cause.getCause();
            }
            assertEquals("API_BASE_URL=not a url is not a valid URL", cause.getMessage());
        } finally {
            // The settings of NetworkService are static: give the running server its own back.
            ReflectionTestUtils.invokeMethod(context.getBean("networkService"), "setApiBaseUrl", cloudApiUrl);
        }
    }

    /** A graphql-ws subscription over the server's websocket. */
    private final class Socket implements AutoCloseable {
        /**
         * Filled on the websocket's thread and drained by the test thread, hence a blocking queue.
         */
        final BlockingQueue<JsonNode> messages = new LinkedBlockingQueue<>();
        final WebSocket webSocket;

        Socket(String query, String cookie) throws IOException {
            // The graphql-ws subprotocol is asked for in the handshake, along with the cookie when
            // one is given.
            WebSocket.Builder builder = HttpClient.newHttpClient().newWebSocketBuilder().subprotocols("graphql-ws");
            if (cookie != null) {
                builder.header("Cookie", cookie);
            }
            // A text message may arrive in several parts, so the parts gather in text until last
            // is true, then the whole is parsed and the buffer emptied.
            webSocket = builder.buildAsync(URI.create("ws://localhost:" + port + "/subscriptions"), new WebSocket.Listener() {
                final StringBuilder text = new StringBuilder();

                @Override
                public CompletionStage<?> onText(WebSocket socket, CharSequence data, boolean last) {
                    text.append(data);
                    if (last) {
                        try {
                            messages.add(MAPPER.readTree(text.toString()));
                        } catch (IOException e) {
                            throw new IllegalStateException(e);
                        }
                        text.setLength(0);
                    }
                    // The Java WebSocket delivers no further message until more are requested, so
                    // without this only the first part would arrive.
                    socket.request(1);
                    return null;
                }
            }).join();
            // Sends a start message with id 1 that carries the subscription query, and waits until
            // it is written.
            webSocket.sendText(MAPPER.writeValueAsString(
                Map.of("type", "start", "id", "1", "payload", Map.of("query", query))), true).join();
        }

        /**
         * Returns null when no message arrives within the given seconds, which lets tests assert
         * that nothing was sent.
         */
        JsonNode next(int seconds) throws InterruptedException {
            return messages.poll(seconds, TimeUnit.SECONDS);
        }

        @Override
        public void close() {
            // Abort drops the connection at once without a closing handshake.
            webSocket.abort();
        }
    }

    @Test
    void envMetadataSubscriptionPollsAndSendsOnlyChanges() throws Exception {
        // The first answer must arrive within 5 seconds of the subscription starting.
        ANSWERS.put("/env_metadata", "{\"clouds\": [{\"name\": \"AWS\"}]}");
        try (Socket socket = new Socket("subscription { envMetadataSubscription { clouds { name } } }", null)) {
            assertEquals("[{\"name\":\"AWS\"}]", socket.next(5).at("/payload/data/envMetadataSubscription/clouds").toString());
            // A 6-second wait with the answer left unchanged must yield no message; after the
            // answer changes, the next message must carry the new clouds.
            assertNull(socket.next(6), "an unchanged answer is not sent again");
            ANSWERS.put("/env_metadata", "{\"clouds\": [{\"name\": \"GCP\"}]}");
            assertEquals("[{\"name\":\"GCP\"}]", socket.next(6).at("/payload/data/envMetadataSubscription/clouds").toString());
        }
    }

    @Test
    void meSubscriptionForwardsTheHandshakeCookie() throws Exception {
        ANSWERS.put("/me", "{\"user\": {\"id\": \"u1\", \"email\": \"a@x\"}}");
        // The cookie is sent only in the websocket handshake, yet the /me request must carry it.
        try (Socket socket = new Socket("subscription { meSubscription { user { id email } } }", "session=s1")) {
            assertEquals("{\"id\":\"u1\",\"email\":\"a@x\"}", socket.next(5).at("/payload/data/meSubscription/user").toString());
        }
        // Read after the socket is closed; SEEN keeps the request that the subscription made.
        assertEquals("session=s1", SEEN.get("/me").cookie());
    }

    @Test
    void clustersKafkaSubscription() throws Exception {
        ANSWERS.put("/clusters/kafka", "[{\"clusterId\": \"k1\", \"displayName\": \"One\"}]");
        try (Socket socket = new Socket("subscription { clustersKafkaSubscription { clusters { clusterId displayName } } }", null)) {
            assertEquals("[{\"clusterId\":\"k1\",\"displayName\":\"One\"}]",
                socket.next(5).at("/payload/data/clustersKafkaSubscription/clusters").toString());
        }
        // With no cookie in the handshake, the Cloud API still receives both headers, empty.
        assertEquals(new Seen(null, "", ""), SEEN.get("/clusters/kafka"));
    }
}
