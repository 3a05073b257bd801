/*
 * Shows any list in a wheel by turning each element into text with toString. The optional fixed
 * text width defaults to -1, and the item count follows the list's current size.
 */
package app.wheel;

import java.util.List;

public class ListWheelAdapter implements WheelAdapter {

    // items
    private List<?> items;
    // fixed string item width
    private int fixedWidth = -1;

    /**
     * Constructor
     * @param items the items
     */
    public ListWheelAdapter(List items, int fixedStringLength) {
        this.items = items;
        this.fixedWidth = fixedStringLength;
    }

    /**
     * Constructor
     * @param items the items
     */
    public ListWheelAdapter(List items) {
        this(items, -1);
    }

    @Override
    public String getItem(int index) {
        // Indices outside the list give null instead of throwing.
        if (index >= 0 && index < items.size()) {
            return items.get(index).toString();
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getTextWidth() {
        return fixedWidth;
    }
}
