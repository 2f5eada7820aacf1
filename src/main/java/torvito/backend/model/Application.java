package torvito.backend.model;

/**
 * An installed app as Utils lists it: its launcher label and package name.
 */
public class Application {
    public String labelName;
    public String packageName;
}
