/*
 * Spring Data MongoDB repository of the pending AuthenticationRequests, keyed by their String id;
 * Spring Data implements it.
 */
package oidc.repository;

import oidc.model.AuthenticationRequest;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface AuthenticationRequestRepository extends MongoRepository<AuthenticationRequest, String> {
}
