/*
 * A single shared instance collects orientation listeners. The first register() creates and
 * enables an OrientationEventListener, and the unregister() that empties the list disables and
 * drops it. Sensor readings are snapped to the nearest right angle, and only a change from the
 * last value is posted. post() delivers to a copy of the listener list.
 */
package com.telvenia.radioxdevel.utils;

import android.hardware.SensorManager;
import android.view.OrientationEventListener;

import com.telvenia.radioxdevel.RadioTelveniaApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands device orientation changes (0, 90, 180 or 270 degrees) to the registered listeners. The
 * orientation sensor is listened to only while at least one listener is registered.
 */
public class EventBus {
    public interface OrientationListener {
        void onOrientationChange(int degrees);
    }

    private static EventBus instance;
    private final List<OrientationListener> listeners = new ArrayList<>();
    private OrientationEventListener orientationListener;
    /**
     * -1 means no reading yet, so the first snapped value always differs and gets posted.
     */
    private int lastDegrees = -1;

    private EventBus() {}

    public static synchronized EventBus getInstance() {
        if (instance == null) {
            instance = new EventBus();
        }
        return instance;
    }

    public synchronized void register(OrientationListener listener) {
        // A listener registered twice is kept once, so one unregister() removes it.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        if (orientationListener == null) {
            // Reset on each restart of the sensor so the new listener receives the current
            // orientation, even if it equals the last value seen before the stop.
            lastDegrees = -1;
            orientationListener = new OrientationEventListener(RadioTelveniaApplication.getAppContext(),
                    SensorManager.SENSOR_DELAY_NORMAL) {
                @Override
                public void onOrientationChanged(int orientation) {
                    if (orientation == ORIENTATION_UNKNOWN)
                        return;
                    // The nearest of the four right angles.
                    int degrees = ((orientation + 45) / 90 % 4) * 90;
                    // For example, a reading of 46 gives (91/90)%4*90 = 90, and 330 gives
                    // (375/90)%4*90 = 0. A reading of 20 after 330 also gives 0 and posts nothing.
                    if (degrees != lastDegrees) {
                        lastDegrees = degrees;
                        post(degrees);
                    }
                }
            };
            orientationListener.enable();
        }
    }

    public synchronized void unregister(OrientationListener listener) {
        listeners.remove(listener);
        // The sensor is stopped only once the last listener leaves. A later register() builds a
        // new one.
        if (listeners.isEmpty() && orientationListener != null) {
            orientationListener.disable();
            orientationListener = null;
        }
    }

    /**
     * The list is copied under the lock and listeners are called outside it. A listener may
     * therefore register or unregister during delivery without a ConcurrentModificationException,
     * and such a change takes effect from the next post.
     */
    public void post(int degrees) {
        List<OrientationListener> targets;
        synchronized (this) {
            targets = new ArrayList<>(listeners);
        }
        for (OrientationListener listener : targets) {
            listener.onOrientationChange(degrees);
        }
    }
}
