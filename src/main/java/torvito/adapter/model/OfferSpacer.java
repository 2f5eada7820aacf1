package torvito.adapter.model;

/**
 * Empty trailing row of the offer list (layout_spacer); it binds nothing.
 */
public class OfferSpacer {
}
