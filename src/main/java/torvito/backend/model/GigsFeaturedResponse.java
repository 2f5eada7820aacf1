package torvito.backend.model;

public class GigsFeaturedResponse extends GigsCatResponse {
}
