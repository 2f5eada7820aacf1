/*
 * Holds one country entry's name, flag unicode, dial code, code and title as strings.
 */
package torvito.backend.model;

public class FlagResponse {
    public String name;
    public String unicode;
    public String dialCode;
    public String code;
    public String title;
}
