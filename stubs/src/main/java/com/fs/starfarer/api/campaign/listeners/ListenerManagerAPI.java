// Stand-in for the engine API: listeners the sector calls.
package com.fs.starfarer.api.campaign.listeners;

import java.util.List;

public interface ListenerManagerAPI {
    void addListener(Object listener, boolean isTransient);

    boolean hasListenerOfClass(Class<?> type);

    <T> List<T> getListeners(Class<T> type);

    boolean hasListener(Object listener);

    void removeListenerOfClass(Class<?> type);
}
