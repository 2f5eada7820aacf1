package torvito.backend.model;

public class DialogButtonResponse {
    public String name;
    public String type;
    public String message;
    public String callback;
}
