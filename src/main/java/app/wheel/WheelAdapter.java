/*
 * Supplies the item count, the item text by index, and the text width for wheels.
 */
package app.wheel;

public interface WheelAdapter {

    int getItemCount();

    String getItem(int index);

    int getTextWidth();
}
