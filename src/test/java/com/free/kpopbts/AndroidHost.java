package com.free.kpopbts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays Android's part under Robolectric for the tests and StartExample: it starts and binds
 * AudioCacheService, hands each service intent that the app starts to the real service class (one
 * running instance a class), idles the main looper and keeps every AudioCache broadcast.
 */
class AndroidHost {

    static final String BROADCAST = "com.free.kpopbts.AudioCache.broadcast.";

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<Intent>();
    /**
     * How many broadcasts await has passed over.
     */
    int seen;
    final Map<String, ServiceController<? extends Service>> services =
            new HashMap<String, ServiceController<? extends Service>>();
    int startId;

    AndroidHost() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"SAVED", "LOADED", "CANCELLED", "STATUS_CHANGE",
                "DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR", "ALREADY_IN_CACHE"})
            filter.addAction(BROADCAST + name);
        // The saver's own reply tells when the save in onDestroy is done.
        filter.addAction("com.free.kpopbts.AudioCacheSaver.broadcast.SAVED");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Sends AudioCacheService its START intent and binds it: the client's service comes back.
     */
    AudioCacheService start() {
        send(action("START"));
        Service service = services.get(AudioCacheService.class.getName()).get();
        return ((ServiceBinder) service.onBind(new Intent(app, AudioCacheService.class))).getService();
    }

    /**
     * An intent with the action com.free.kpopbts.AudioCache.action.NAME.
     */
    static Intent action(String name) {
        return new Intent("com.free.kpopbts.AudioCache.action." + name);
    }

    /**
     * Starts AudioCacheService with intent, as a part of the app would, and runs it.
     */
    void send(Intent intent) {
        app.startService(intent.setClass(app, AudioCacheService.class));
        pump();
    }

    /**
     * Delivers what is posted to the main thread and runs every service intent started so far.
     */
    void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                try {
                    controller = Robolectric.buildService(
                            Class.forName(name).asSubclass(Service.class), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                services.put(name, controller);
            } else
                controller.withIntent(intent);
            controller.startCommand(0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Pumps until a broadcast comes, after those passed over before, whose action is
     * com.free.kpopbts.AudioCache.broadcast.ACTION or com.free.kpopbts.ACTION, and returns it.
     */
    Intent await(String action) {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            pump();
            while (seen < broadcasts.size()) {
                Intent intent = broadcasts.get(seen++);
                if (intent.getAction().equals(BROADCAST + action)
                        || intent.getAction().equals("com.free.kpopbts." + action))
                    return intent;
            }
            Thread.yield();
        }
        throw new AssertionError("no " + action + " broadcast");
    }

    /**
     * Pumps until nothing has been broadcast for a second, so background work is done.
     */
    void settle() {
        for (int count = -1; count != broadcasts.size(); ) {
            count = broadcasts.size();
            for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; )
                pump();
        }
    }

    /**
     * The STATUS_CHANGE statuses broadcast so far for uri.
     */
    List<String> statuses(String uri) {
        List<String> statuses = new ArrayList<String>();
        for (Intent intent : broadcasts)
            if (intent.getAction().equals(BROADCAST + "STATUS_CHANGE")
                    && uri.equals(intent.getStringExtra("com.free.kpopbts.extra.FILE")))
                statuses.add(intent.getStringExtra("com.free.kpopbts.extra.STATUS"));
        return statuses;
    }

    void destroy() {
        services.remove(AudioCacheService.class.getName()).destroy();
        pump();
    }
}
