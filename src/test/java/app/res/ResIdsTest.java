/*
 * Looks up the ids in ResIds through the application's Resources: two by their entry names, and
 * subDeviceNameFormat by formatting a string with it.
 */
package app.res;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResIdsTest {

    // The three numeric ids ResIds keeps must still name their strings in the rebuilt resources.
    @Test
    public void pinnedIdsResolveToTheirStrings() {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        assertEquals("deviceOfflineHint", resources.getResourceEntryName(ResIds.deviceOfflineHint));
        assertEquals("firstEntryLabel", resources.getResourceEntryName(ResIds.firstEntryLabel));
        // Formatting with "Lamp" and "3" must give "Lamp(3)", so the string takes two arguments,
        // name first, then number.
        assertEquals("Lamp(3)", String.format(resources.getString(ResIds.subDeviceNameFormat), "Lamp", "3"));
    }
}
