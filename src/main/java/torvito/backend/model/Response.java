package torvito.backend.model;

/**
 * The envelope every backend answer carries: success and the server's message.
 */
public class Response {
    public boolean success;
    public String message;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
