// Stand-in for AndroidX's OnBackPressedDispatcher, which cannot be had here: Back goes to the
// newest enabled callback, and to the activity's own Back only when none is enabled.
package androidx.activity;

import android.app.Activity;
import java.util.ArrayDeque;
import java.util.Deque;

public final class OnBackPressedDispatcher {

    private final Runnable fallbackOnBackPressed;
    private final Deque<OnBackPressedCallback> callbacks = new ArrayDeque<>();

    public OnBackPressedDispatcher(Runnable fallbackOnBackPressed) {
        this.fallbackOnBackPressed = fallbackOnBackPressed;
    }

    public void addCallback(Activity owner, OnBackPressedCallback callback) {
        callbacks.push(callback);
    }

    public void onBackPressed() {
        for (OnBackPressedCallback callback : callbacks) {
            if (callback.isEnabled()) {
                callback.handleOnBackPressed();
                return;
            }
        }
        fallbackOnBackPressed.run();
    }
}
