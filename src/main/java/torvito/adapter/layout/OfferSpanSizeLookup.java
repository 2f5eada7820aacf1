/*
 * Maps each adapter position to a width on a 12-column GridLayoutManager, chosen by the type of
 * the item the adapter returns. Tall ads and gig categories take 3 columns, so four fit a row.
 * Partners take 4, so three fit a row.
 */
package torvito.adapter.layout;

import androidx.recyclerview.widget.GridLayoutManager;

import torvito.adapter.OfferAdapter;
import torvito.adapter.model.OfferAdTall;
import torvito.adapter.model.OfferGigsCategory;
import torvito.adapter.model.OfferPartner;

public class OfferSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
    private OfferAdapter adapter;

    public OfferSpanSizeLookup(OfferAdapter adapter) {
        this.adapter = adapter;
    }

    // Spans out of a 12-column grid; anything else takes the full row
    @Override
    public int getSpanSize(int position) {
        // The type checks run in this order, and a null item skips all of them.
        Object o = this.adapter.getItem(position);

        if (o != null) {
            if (o instanceof OfferAdTall) {
                return 3;
            }

            if (o instanceof OfferPartner) {
                return 4;
            }

            if (o instanceof OfferGigsCategory) {
                return 3;
            }
        }

        return 12;
    }
}
