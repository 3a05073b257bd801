/*
 * Fetches a list from DataProvider for the current data type on a single scheduled thread, then
 * passes it to the listener callback for that type. configure sets the listener and interval, and
 * setDataType starts polling. The interval must therefore be set before the first setDataType call
 * to take effect. Ticks alternate as in DeviceList: one dispatches, the next reschedules.
 */
package app.device;

import com.syveria.ledwifiweather.udp.RequestDataType;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import britetec.parser.DataProvider;

public class PeriodicDataPoller {

    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
    private ScheduledFuture pollTask;

    private int intervalMs = 3000;
    private boolean polling = false;

    private DataListener listener;
    private RequestDataType dataType = RequestDataType.TYPE_TEMP;
    // First tick dispatches data, the next one restarts the schedule
    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            if (!polling) {
                polling =true;
                dispatchData();
            } else {
                stopPolling();
                startPolling();
            }
        }
    };

    private void setInterval(int interval) {
        // Values under 500 ms are ignored, so configure(listener, 200) keeps the 3000 ms default.
        if (interval < 500) return;
        intervalMs = interval;
    }

    private void dispatchData() {
        List list = DataProvider.getData(dataType);
        // Only TYPE_TEMP and TYPE_NEW_DEVICE are forwarded, and the list is fetched even when no
        // listener is set.
        if (listener != null && polling) {
            switch (dataType) {
                case TYPE_TEMP:
                    listener.onTempReceived(list);
                    break;
                case TYPE_NEW_DEVICE:
                    listener.onNewDeviceReceived(list);
                    break;

            }
        }
    }

    private void startPolling() {
        if (pollTask == null || pollTask.isCancelled() || pollTask.isDone()) {
            pollTask = executor.scheduleAtFixedRate(pollRunnable, 0, intervalMs, TimeUnit.MILLISECONDS);
        }
    }

    private void stopPolling() {
        try {
            if (pollTask != null) {
                pollTask.cancel(true);
            }
            polling = false;
        } catch (Exception e) {
            polling = false;
            e.printStackTrace();
        }
    }

    public void configure(DataListener listener, int interval) {
        if (listener == null) return;
        setInterval(interval);
        this.listener = listener;
    }
    /**
     * A type change while a task is running takes effect at the next tick, without rescheduling.
     */
    public void setDataType(RequestDataType dataType) {
        this.dataType = dataType;
        startPolling();
    }

    public void stop() {
        stopPolling();
    }

}
