package torvito.backend.model;

public class FailPostbackGem {
    public boolean enable;
    public int min_use_minute;
}
