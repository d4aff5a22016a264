/*
 * Registers the object as a broadcast receiver for the non-empty action strings it is given and
 * forwards each intent whose action matches to the onIntent hook. The constructor registers at
 * once, so the sticky intent returned by registration goes through the same deliver path as later
 * broadcasts. deliver counts each matched intent, catches anything onIntent throws, and logs it
 * under getName with a label for an initial, replayed-sticky or live delivery.
 */
package app.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

public class IntentReceiver extends BroadcastReceiver {

    public Context context;
    private String[] actions;
    /**
     * Counts matched intents, including those whose handler threw; it is incremented before
     * onIntent runs, so the number logged for a failure includes that failure.
     */
    private long deliveryCount;
    private Handler handler;
    private String name;

    public IntentReceiver(Context context, String[] filter, Handler handler) {
        this.register(context, filter, handler);
    }

    /**
     * Empty hook for subclasses; a throwable from here does not reach the caller, because deliver
     * catches and logs it.
     */
    public void onIntent(Intent intent) {
    }

    public final String getName() {
        if(this.name != null) {
            return this.name;
        }
        return "RxIntent";
    }

    private void register(Context context, String[] actions, Handler handler) {
        IntentFilter filter = null;
        String[] actsFiltered = null;
        int idx = 0;

        if (context == null){
            throw new IllegalArgumentException("Context can't null");
        }
        if (actions == null) {
            throw new IllegalArgumentException("actions can't null");
        }

        filter = new IntentFilter();
        // Sized for the worst case and trimmed below; for {"a", "", null} only "a" is added, so
        // idx ends at 1 and actions becomes {"a"}.
        actsFiltered = new String[actions.length];

        for (String action : actions) {
            if (!TextUtils.isEmpty(action)) {
                filter.addAction(action);
                actsFiltered[idx] = action;
                idx++;
            }
        }

        // Every entry was null or empty, so the filter would match nothing.
        if (idx <= 0) {
            throw new IllegalArgumentException("action can't empty");
        }

        actions = new String[idx];
        System.arraycopy(actsFiltered, 0, actions, 0, idx);

        // Fields are assigned before registerReceiver, since the sticky intent delivered right
        // after it is matched against this.actions.
        this.context = context;
        this.actions = actions;
        this.handler = handler;
        this.name = null;
        Intent stickyIntent = context.registerReceiver(this, filter, null, this.handler);

        // registerReceiver returns a matching sticky intent or null; a null intent fails the
        // action check in deliver and is dropped, and the null sticky flag tags the log as "init".
        this.deliver(stickyIntent, null);
    }

    private void deliver(Intent intent, Boolean sticky) {
        Throwable error = null;
        String action = null;
        int idx = 0;

        if(this.actions != null) {
            action = (intent != null) ? intent.getAction() : null;

            if (!TextUtils.isEmpty(action)) {
                for (idx = 0; idx < this.actions.length; idx++) {
                    if (TextUtils.equals(this.actions[idx], action)) {
                        break;
                    }
                }

                // idx becomes a match flag: 1 when the loop broke on a matching action, 0 when it
                // ran past the end.
                idx = (idx >= this.actions.length)? 0 : 1;
            }
        }

        if(idx != 0) {
            this.deliveryCount += 1;

            try {
                this.onIntent(intent);
            } catch(Throwable ex) {
                error = ex;
            }

            StringBuilder sb = new StringBuilder();

            // Null means the registration call and true the initial sticky broadcast; for example
            // a third matched intent that is a replayed sticky one and fails logs "deliver
            // previous intent 3 fail: " plus its action.
            if(sticky != null) {
                if(sticky.booleanValue()) {
                    sb.append("previous ");
                }
            } else {
                sb.append("init ");
            }

            sb.append("intent ")
                    .append(this.deliveryCount);
            if (error != null) {
                String msg = sb.toString();

                Log.e(this.getName(), "deliver " + msg + " fail: " + action, error);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Boolean sticky = this.isInitialStickyBroadcast();

        this.deliver(intent, sticky);
    }
}
