/*
 * Holds a labelled, keyed group with its array of GigsCatResponse categories.
 */
package torvito.backend.model;

public class GigsLabelCatResponse {
    public String label;
    public String key;
    public GigsCatResponse[] category;
}
