package moo.locker.backend.model;

/**
 * The envelope every lock-screen backend answer carries: success and the server's message.
 */
public class Response {
	public boolean success;
	public String message;

	public boolean isSuccess() {
		return success;
	}
}
