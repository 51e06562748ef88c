package com.microsoft.azure.spatialanchors;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

//This will be used to convert between objects and cookies.
//To add an object: CookieTracker.add (self);   objects are held weakly and can still be GC'd
//To remove an object: CookieTracker.remove (self);
//To find an object: CookieTracker.lookup (cookie);   returns null once the object is gone
class CookieTracker<T extends ICookie> {
    /**
     * Only touched while holding the tracked lock. Cookies start at 1 and only increase, so 0 is
     * never issued and a cookie is not reused.
     */
    private static long lastCookie = 0;
    private static Map<Long, WeakReference<ICookie>> tracked = new HashMap<Long, WeakReference<ICookie>>();

    static void add(ICookie in) {
        synchronized (tracked) {
            // The cookie is assigned and the map entry is stored under one lock, so two concurrent
            // adds cannot get the same cookie.
            in.setCookie(++lastCookie);
            tracked.put(in.getCookie(), new WeakReference<ICookie>(in));
        }

    }

    /**
     * The cast is unchecked. Callers must ask for the type that was registered under this cookie,
     * or a ClassCastException occurs at their assignment.
     */
    static <T> T lookup(long in) {
        WeakReference<ICookie> reference;

        synchronized (tracked) {
            reference = tracked.get(in);
        }

        if (reference == null) {
            return null;
        }

        ICookie result = reference.get();
        // The object was collected, so its stale entry is pruned here. Otherwise such entries
        // remain until looked up or removed.
        if (result == null) {
            synchronized (tracked) {
                tracked.remove(in);
            }
        }

        return (T) result;
    }

    static <T> void remove(ICookie in) {
        synchronized (tracked) {
            tracked.remove(in.getCookie());
        }
    }
}
