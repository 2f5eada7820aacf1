package torvito.core;

/**
 * Why a request gave no payload. Result.getErrorMessage has a text for NETWORK, OFFLINE and DATA;
 * CUSTOM carries the server's own message in the Result, and EMPTY means nothing to show.
 */
public enum Error {
    OFFLINE,
    NETWORK,
    DATA,
    CUSTOM,
    EMPTY
}
