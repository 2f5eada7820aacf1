package torvito.backend.model;

public class EncryptResponse {
    public boolean success;
    public String callback;
}
