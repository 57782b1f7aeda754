package com.pspdfkit.internal.ui;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Simple registry that lets you keep track of items per {@link Activity}. Only keeps weak
 * references so these items won't leak any instances.
 * Values are automatically removed from the registry when they are queried if the underlying
 * {@link WeakReference} is cleared. See {@link #get(Activity, Class)}.
 */
public class ActivityScopedRegistry {

  /**
   * Weak Mapping between activities on a set of types and their corresponding instances.
   * This is done on a per activity basis so it does not interfere with simultaneously running
   * activities.
   */
  @NonNull private final WeakHashMap<Activity, Map<Class, WeakReference<Object>>> activityRefs = new WeakHashMap<>(2);

  /**
   * Register an item of type {@code T} for the given activity.
   *
   * @param activity the activity associated with this item
   * @param item the actual item.
   * @param type the class this item is associated with.
   */
  public <T> void register(@NonNull Activity activity, T item, @NonNull Class<T> type) {
    // The per-activity map is created on first registration. Each type holds one item, so
    // registering the same type again replaces the earlier item.
    Map<Class, WeakReference<Object>> activityItems = activityRefs.get(activity);
    if (activityItems == null) {
      activityItems = new HashMap<>();
      activityRefs.put(activity, activityItems);
    }
    // Only a weak reference is stored, so get finds the item only while something else still holds
    // it strongly.
    activityItems.put(type, new WeakReference<Object>(item));
  }

  /**
   * Looks up the corresponding type stored for this activity.
   *
   * @return {@code null} if no instance is stored or the weak reference is cleared or the
   * corresponding item if it is still available.
   */
  @Nullable public <T> T get(@NonNull Activity activity, @NonNull Class<T> type) {
    // An unknown activity or unregistered type yields null.
    Map<Class, WeakReference<Object>> objectRefs = activityRefs.get(activity);
    if (objectRefs != null) {
      WeakReference<Object> ref = objectRefs.get(type);
      if (ref != null) {
        Object item = ref.get();
        // The unchecked cast holds because register only stores an item of type T under the key
        // Class<T>.
        if (item != null) {
          //noinspection unchecked
          return (T) item;
        } else {
          // Remove un-referenced item.
          objectRefs.remove(type);
        }
      }
    }
    return null;
  }

  /**
   * Removes all registrations for this activity from this registry.
   *
   * @param activity the activity to remove from this registry.
   */
  public void unregister(@NonNull Activity activity) {
    // Drops every type registered for the activity at once. Activity keys also vanish from the
    // WeakHashMap once the activity itself is collected.
    activityRefs.remove(activity);
  }
}
