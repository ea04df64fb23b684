/*
 * Checks that the parameters an authentication is completed with equal those of the request it was
 * started for, and throws UnauthorizedException on any difference. The original parameters are
 * rebuilt from the saved AuthenticationRequest: first the decoded query of its URL, then the
 * decoded saved form parameters for names the query lacks. encodeParameters writes the form string
 * that decodeParameters reads back, so the two must agree on format.
 */
package oidc.secure;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import oidc.exceptions.UnauthorizedException;
import oidc.model.AuthenticationRequest;
import oidc.repository.AuthenticationRequestRepository;

import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Verifies that the authorization parameters an authentication request is
 * submitted with match the parameters of the request the authentication was
 * originally started for.
 * <p>
 * The original request is reconstructed from the query parameters of the saved
 * original request URL, plus the saved original request parameters; the
 * incoming parameters must match that original request, except for the
 * ignored parameters.
 */
public class SavedRequestBinding {

    // parameters whose values are space-delimited lists and therefore compared
    // independently of ordering
    private static final Set<String> SPACE_DELIMITED_PARAMETERS =
            Set.of("scope", "acr_values", "response_type", "prompt", "ui_locales", "claims_locales");

    private SavedRequestBinding() {
    }

    /**
     * ignoredParameters must be non-null because it is passed to removeAll, and a blank id is
     * handled like an unknown one.
     */
    public static void assertMatchesSavedRequest(AuthenticationRequestRepository repository,
                                                 String authenticationRequestId,
                                                 Map<String, String> incoming,
                                                 Set<String> ignoredParameters) {
        var saved = StringUtils.hasText(authenticationRequestId)
                ? repository.findById(authenticationRequestId).orElse(null) : null;

        if (saved == null || !StringUtils.hasText(saved.getOriginalRequestUrl())) {
            throw new UnauthorizedException("No saved authentication request found for the authenticated session");
        }

        // The URL is parsed without decoding, so firstValues decodes both keys and values itself.
        var original = firstValues(UriComponentsBuilder.fromUriString(saved.getOriginalRequestUrl())
                .build().getQueryParams());
        // putIfAbsent makes the URL query win: with query scope=openid and saved scope=profile,
        // the original scope stays openid.
        decodeParameters(saved.getOriginalRequestParameters()).forEach(original::putIfAbsent);

        // Checking the union of both key sets catches parameters added to or dropped from the
        // incoming request, not just changed ones.
        var names = new HashSet<>(original.keySet());
        names.addAll(incoming.keySet());
        names.removeAll(ignoredParameters);

        for (var name : names) {
            // An absent parameter counts as empty, so a parameter sent with an empty value matches
            // one that is missing entirely.
            var originalValue = original.getOrDefault(name, "");
            var incomingValue = incoming.getOrDefault(name, "");
            if (!sameValue(name, originalValue, incomingValue)) {
                throw new UnauthorizedException(String.format(
                        "Parameter %s differs from the request the authentication was started for", name));
            }
        }
    }

    /**
     * Encodes request parameters in application/x-www-form-urlencoded form,
     * keeping only the first value of each parameter.
     */
    public static String encodeParameters(Map<String, String[]> parameters) {
        // Null and empty input both give null, which decodeParameters reads back as an empty map.
        if (parameters == null || parameters.isEmpty()) {
            return null;
        }
        // Each pair is written as key=value and joined with &, in the map's iteration order; a
        // null or empty value array is written as key= with an empty value.
        return parameters.entrySet().stream()
                .map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "=" +
                        URLEncoder.encode(e.getValue() == null || e.getValue().length == 0 || e.getValue()[0] == null
                                ? "" : e.getValue()[0], StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
    }

    private static Map<String, String> decodeParameters(String encoded) {
        var result = new HashMap<String, String>();
        if (!StringUtils.hasText(encoded)) {
            return result;
        }
        // A pair without = becomes a key with an empty value, and a repeated key keeps its last
        // value.
        for (var pair : encoded.split("&")) {
            var idx = pair.indexOf('=');
            var key = idx < 0 ? pair : pair.substring(0, idx);
            var value = idx < 0 ? "" : pair.substring(idx + 1);
            result.put(decode(key), decode(value));
        }
        return result;
    }

    private static boolean sameValue(String name, String original, String incoming) {
        if (SPACE_DELIMITED_PARAMETERS.contains(name)) {
            // Token sets ignore order, extra whitespace and duplicates, so "openid  profile"
            // equals "profile openid openid".
            return tokens(original).equals(tokens(incoming));
        }
        return original.equals(incoming);
    }

    /**
     * Blank input splits into a single empty token, which the filter drops, giving an empty set.
     */
    private static Set<String> tokens(String value) {
        return Arrays.stream(value.trim().split("\\s+"))
                .filter(StringUtils::hasText)
                .collect(Collectors.toSet());
    }

    private static Map<String, String> firstValues(MultiValueMap<String, String> queryParams) {
        var result = new HashMap<String, String>();
        queryParams.forEach((key, values) -> {
            // Only the first value of a repeated query parameter is kept, and a parameter given
            // without a value, such as ?prompt, becomes empty.
            var value = values == null || values.isEmpty() || values.get(0) == null ? "" : values.get(0);
            result.put(decode(key), decode(value));
        });
        return result;
    }

    /**
     * URLDecoder turns + into a space and throws IllegalArgumentException on a malformed percent
     * escape, which propagates out of assertMatchesSavedRequest.
     */
    private static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }
}
