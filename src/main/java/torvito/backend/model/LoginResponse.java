package torvito.backend.model;

/**
 * The register/login answer: the member id, or why the member is refused.
 */
public class LoginResponse {
    public boolean success;
    public int id;
    public boolean banned;
    public boolean prompt_email;
    public Reason reason;

    public static class Reason {
        public String em;
    }
}
