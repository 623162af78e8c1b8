/*
 * Keeps a single ActivityStack created lazily with double-checked locking on the class; the
 * volatile field lets other threads see the finished instance.
 */
package app.crash;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.Stack;

public class ActivityStack {

    public static volatile ActivityStack instance = null;
    public Stack<WeakReference<Activity>> activities;

    public static ActivityStack getInstance() {
        if (instance == null) {
            synchronized (ActivityStack.class) {
                if (instance == null) {
                    instance = new ActivityStack();
                }
            }
        }
        return instance;
    }

}
