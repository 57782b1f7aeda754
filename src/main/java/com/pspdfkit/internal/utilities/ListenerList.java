package com.pspdfkit.internal.utilities;

import androidx.annotation.NonNull;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A generic utility container for thread-safe and efficient managing lists of listeners.
 *
 * @param <T> Type of added listeners.
 */
public class ListenerList<T> implements Iterable<T> {

    public interface ChangeListener<T> {
        void onChanged(@NonNull ListenerList<T> listeners);
    }

    /**
     * Copy-on-write storage lets iteration run over a snapshot, so listeners may add or remove
     * themselves while being notified without a ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<T> listeners = new CopyOnWriteArrayList<>();
    /**
     * May be null, in which case changes are not reported.
     */
    private final ChangeListener<T> changeListener;

    public ListenerList() {
        this(null);
    }

    public ListenerList(ChangeListener<T> changeListener) {
        this.changeListener = changeListener;
    }

    private void notifyChanged() {
        if (changeListener != null) {
            changeListener.onChanged(this);
        }
    }

    /**
     * Add a listener to the list. The listener is added only once.
     *
     * @param listener Listener to be added.
     */
    public void add(@NonNull T listener) {
        Preconditions.checkNotNull(listener, "listener");

        synchronized (listeners) {

            // addIfAbsent keeps each listener at most once; a duplicate add returns false and
            // sends no notification.
            if (listeners.addIfAbsent(listener)) {
                notifyChanged();
            }
        }
    }

    /**
     * Add a listener to the list as the first one. The listener is added only once.
     *
     * @param listener Listener to be added.
     */
    public void addFirst(@NonNull T listener) {
        Preconditions.checkNotNull(listener, "listener");

        synchronized (listeners) {

            // Check and insert run under the same lock, so a concurrent add cannot slip the same
            // listener in between them.
            if (!listeners.contains(listener)) {
                listeners.add(0, listener);
                notifyChanged();
            }
        }
    }

    /**
     * Add given items to the list. If the list already contains the same item, it will be skipped.
     *
     * @param list Items to be added to the list.
     */
    @SuppressWarnings("unused")
    public void addAll(@NonNull Iterable<? extends T> list) {
        // The monitor is reentrant, so the nested add calls take it again without blocking.
        synchronized (listeners) {
            for (T listener : list) {
                add(listener);
            }
        }
    }

    /**
     * Remove a listener from the list.
     *
     * @param listener Listener to be removed.
     */
    public void remove(@NonNull T listener) {
        Preconditions.checkNotNull(listener, "listener");

        synchronized (listeners) {
            if (listeners.remove(listener)) {
                notifyChanged();
            }
        }
    }

    /**
     * Removes all listeners from the list.
     */
    public void clear() {
        synchronized (listeners) {

            // Clearing an already empty list reports no change.
            if (!listeners.isEmpty()) {
                listeners.clear();
                notifyChanged();
            }
        }
    }

    /**
     * @return Whether the list is empty.
     */
    public boolean isEmpty() {
        return listeners.isEmpty();
    }

    @NonNull
    @Override
    public Iterator<T> iterator() {
        synchronized (listeners) {
            // The iterator walks a snapshot taken now; later adds or removes are not seen by it.
            return listeners.iterator();
        }
    }

    @NonNull
    public List<T> getListeners() {
        // This is the live backing list, not a copy; writes through it skip the duplicate check
        // and change notification.
        return listeners;
    }
}
