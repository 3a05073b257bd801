/*
 * Receives each list the poller fetches, chosen by data type.
 */
package app.device;

import java.util.List;

public interface DataListener {
    void onTempReceived(List devices);
    void onNewDeviceReceived(List newDevices);
}
