/*
 * Contract for a backend job that returns the raw reply string or throws on failure.
 */
package app.hud3;

public interface BackendRequest {
    String call() throws Exception;
}
