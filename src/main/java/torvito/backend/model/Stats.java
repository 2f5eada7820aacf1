package torvito.backend.model;

public class Stats {
    public int click;
    public int impression;
    public int installs;
}
