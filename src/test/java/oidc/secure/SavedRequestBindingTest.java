/*
 * Tests of the three jobs: encoding form parameters, storing and finding an AuthenticationRequest,
 * and checking the completing parameters; the in-memory mongo-java-server stands in for MongoDB.
 */
package oidc.secure;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import oidc.exceptions.UnauthorizedException;
import oidc.model.AuthenticationRequest;
import oidc.repository.AuthenticationRequestRepository;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.repository.support.MongoRepositoryFactory;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Exercises SavedRequestBinding against an in-memory MongoDB server. It covers how form parameters
 * are encoded, how an AuthenticationRequest round-trips through the repository, and which incoming
 * parameter maps assertMatchesSavedRequest accepts or refuses. One server, client, template and
 * repository are built before any test and closed after all of them. Each test saves its own
 * request under a random UUID through save(), so the tests do not share ids. check() and refused()
 * send every comparison through the same repository.
 */
class SavedRequestBindingTest {

    /**
     * The scope holds an escaped space, so a matching incoming map must carry the decoded "openid
     * profile".
     */
    private static final String URL = "https://op.example/authorize?client_id=app&scope=openid%20profile&state=s1";

    private static MongoServer server;
    private static MongoClient client;
    private static MongoTemplate template;
    private static AuthenticationRequestRepository repository;

    /**
     * Runs once for the whole class; the static fields it fills are shared by every test.
     */
    @BeforeAll
    static void startMongo() {
        server = new MongoServer(new MemoryBackend());
        client = MongoClients.create(server.bindAndGetConnectionString());
        template = new MongoTemplate(client, "oidc");
        repository = new MongoRepositoryFactory(template).getRepository(AuthenticationRequestRepository.class);
    }

    @AfterAll
    static void stopMongo() {
        // The client is closed before the server it connects to is shut down.
        client.close();
        server.shutdownNow();
    }

    @Test
    void encodesParametersForSaving() {
        var parameters = new LinkedHashMap<String, String[]>();
        parameters.put("response_type", new String[]{"code"});
        parameters.put("redirect_uri", new String[]{"https://app.example/cb?a=1&b=2 c"});
        // Pairs keep map insertion order and are joined by &. Values are form-URL-encoded, so ':',
        // '/', '?', '=' and '&' become percent escapes and the space becomes '+'.
        assertEquals("response_type=code&redirect_uri=https%3A%2F%2Fapp.example%2Fcb%3Fa%3D1%26b%3D2+c",
                SavedRequestBinding.encodeParameters(parameters));
    }

    @Test
    void encodingKeepsFirstValuesWritesEmptyValuesAndGivesNullForNoParameters() {
        var parameters = new LinkedHashMap<String, String[]>();
        parameters.put("scope", new String[]{"openid", "profile"});
        parameters.put("nonce", null);
        parameters.put("prompt", new String[0]);
        // Only the first value "openid" survives, and a null or empty value array is still written
        // as "name=".
        assertEquals("scope=openid&nonce=&prompt=", SavedRequestBinding.encodeParameters(parameters));
        assertNull(SavedRequestBinding.encodeParameters(null));
        // A null or empty map yields null rather than an empty string.
        assertNull(SavedRequestBinding.encodeParameters(Map.of()));
    }

    @Test
    void storesAndFindsAuthenticationRequestById() {
        var expiresIn = new Date(1_800_000_000_000L);
        repository.save(new AuthenticationRequest("stored", expiresIn, "app", URL, "nonce=n1"));
        var found = repository.findById("stored").orElseThrow();
        assertEquals(expiresIn, found.getExpiresIn());
        assertEquals("app", found.getClientId());
        assertEquals(URL, found.getOriginalRequestUrl());
        assertEquals("nonce=n1", found.getOriginalRequestParameters());
        // Confirms the request is stored in the authentication_requests collection with its id as
        // _id.
        assertEquals(1, template.getCollection("authentication_requests").countDocuments(new Document("_id", "stored")));
    }

    @Test
    void passesWhenIncomingEqualsSavedQueryAndForm() {
        // The incoming map has to equal the decoded URL query merged with the decoded saved form
        // parameters.
        var id = save(URL, "redirect_uri=https%3A%2F%2Fapp.example%2Fcb&nonce=n1");
        assertDoesNotThrow(() -> check(id, Map.of("client_id", "app", "scope", "openid profile", "state", "s1",
                "redirect_uri", "https://app.example/cb", "nonce", "n1")));
    }

    @Test
    void refusesChangedAddedAndDroppedParameters() {
        var id = save("https://op.example/authorize?state=s1", "nonce=n1");
        // Three refusals: a changed state, an extra x, and a missing nonce.
        refused(id, Map.of("state", "s2", "nonce", "n1"));
        refused(id, Map.of("state", "s1", "nonce", "n1", "x", "1"));
        refused(id, Map.of("state", "s1"));
    }

    @Test
    void skipsIgnoredParameters() {
        var id = save("https://op.example/authorize?state=s1&nonce=n1", null);
        // state is skipped although incoming lacks it, and login_hint is skipped although the
        // saved request lacks it.
        assertDoesNotThrow(() -> check(id, Map.of("nonce", "n1", "login_hint", "bob"), "state", "login_hint"));
    }

    @Test
    void comparesSpaceDelimitedListsAsSetsAndOtherValuesExactly() {
        var id = save("https://op.example/authorize?scope=openid%20profile&state=a%20b", null);
        // The scope matches despite extra spaces, reordering and a duplicate. The refused call
        // keeps a matching scope, so only "b a" against "a b" for state causes the refusal.
        assertDoesNotThrow(() -> check(id, Map.of("scope", " profile  openid openid", "state", "a b")));
        refused(id, Map.of("scope", "openid profile", "state", "b a"));
    }

    @Test
    void urlQueryWinsOverSavedFormParameter() {
        var id = save("https://op.example/authorize?scope=openid", "scope=profile&nonce=n1");
        assertDoesNotThrow(() -> check(id, Map.of("scope", "openid", "nonce", "n1")));
        // With scope in both places, the query's openid is the expected value and the form's
        // profile is not.
        refused(id, Map.of("scope", "profile", "nonce", "n1"));
    }

    @Test
    void treatsAbsentAsEmpty() {
        var id = save("https://op.example/authorize?prompt&state=s1", "nonce=");
        // A bare prompt, an empty nonce and an empty incoming login_hint all count as absent, so
        // they match each other.
        assertDoesNotThrow(() -> check(id, Map.of("state", "s1", "login_hint", "")));
    }

    @Test
    void refusesUnknownOrBlankIdAndSavedRequestWithoutUrl() {
        refused("unknown", Map.of());
        refused(" ", Map.of());
        // An unknown id, a blank id and a saved request with a null URL are each refused.
        refused(save(null, "nonce=n1"), Map.of("nonce", "n1"));
    }

    @Test
    void malformedPercentEscapeThrowsIllegalArgument() {
        var id = save("https://op.example/authorize?state=%zz", null);
        // The bad escape fails while decoding, so it surfaces as IllegalArgumentException rather
        // than a refusal.
        assertThrows(IllegalArgumentException.class, () -> check(id, Map.of("state", "%zz")));
    }

    private static String save(String url, String parameters) {
        var id = UUID.randomUUID().toString();
        repository.save(new AuthenticationRequest(id, new Date(), "app", url, parameters));
        return id;
    }

    private static void check(String id, Map<String, String> incoming, String... ignored) {
        // Set.of rejects duplicate ignored names with IllegalArgumentException, so callers must
        // pass each name once.
        SavedRequestBinding.assertMatchesSavedRequest(repository, id, incoming, Set.of(ignored));
    }

    private static void refused(String id, Map<String, String> incoming) {
        // Passes no ignored names, so every parameter takes part in the comparison.
        assertThrows(UnauthorizedException.class, () -> check(id, incoming));
    }
}
