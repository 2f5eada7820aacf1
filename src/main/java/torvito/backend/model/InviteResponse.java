package torvito.backend.model;

public class InviteResponse extends Response {
}
