/*
 * Unchecked exception thrown when an authentication may not complete, such as when its parameters
 * differ from those of the saved request it was started for.
 */
package oidc.exceptions;

public class UnauthorizedException extends RuntimeException {

    public UnauthorizedException(String message) {
        super(message);
    }
}
