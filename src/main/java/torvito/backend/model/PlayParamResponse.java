package torvito.backend.model;

/**
 * The play parameters sent encrypted to a game page: t the time in seconds, v the code.
 */
public class PlayParamResponse {
    public int t;
    public String v;
}
