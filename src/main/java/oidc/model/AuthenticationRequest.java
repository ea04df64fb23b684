/*
 * Mongo-mapped record of a pending authentication request, stored in the authentication_requests
 * collection with its expiry, client id, and the URL and optional encoded form parameters it
 * started from; it is read through getters only.
 */
package oidc.model;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "authentication_requests")
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class AuthenticationRequest {

    @Id
    private String id;
    private Date expiresIn;
    private String clientId;
    private String originalRequestUrl;
    private String originalRequestParameters;

    public AuthenticationRequest(String id, Date expiresIn, String clientId, String originalRequestUrl) {
        this(id, expiresIn, clientId, originalRequestUrl, null);
    }
}
