package com.free.kpopbts;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

/**
 * The start: plays Android for AudioCacheService (see AndroidHost) and runs the steps given in
 * -Dsteps, one after another, each until its work is done, printing every AudioCache broadcast.
 * A step in capitals is an intent, ACTION[+EXTRA...][:ARGUMENT]: FILENAME for SAVE_CACHE and
 * LOAD_CACHE, FROM_URI for the rest; each +EXTRA, e.g. +OVERWRITE, is a boolean extra set to true.
 * Any other step calls the bound service, method[:ARG,ARG...], e.g. queueLoad:b.dat or
 * setStatus:http://host/a.mp3,READY, and prints what it returns. Not part of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void run() throws Exception {
        AndroidHost host = new AndroidHost();
        AudioCacheService service = host.start();
        service.setListener(new CacheListener() {
            @Override
            public void onStatusChange(String uri, CacheStatus status) {
                System.out.println("listener: " + uri + " " + status);
            }
        });
        System.out.println("> START, bound " + service);
        print(host);

        for (String step : System.getProperty("steps", "").trim().split("\\s+")) {
            if (step.isEmpty())
                continue;
            System.out.println("> " + step);
            String[] parts = step.split(":", 2);
            String argument = parts.length > 1 ? parts[1] : "";
            String[] names = parts[0].split("\\+");

            if (names[0].equals(names[0].toUpperCase())) {
                Intent intent = AndroidHost.action(names[0]).putExtra(names[0].endsWith("_CACHE")
                        ? "com.free.kpopbts.extra.FILENAME" : "com.free.kpopbts.extra.FROM_URI", argument);
                for (int i = 1; i < names.length; i++)
                    intent.putExtra("com.free.kpopbts.extra." + names[i], true);
                host.send(intent);
            } else {
                String[] args = argument.isEmpty() ? new String[0] : argument.split(",");
                for (Method method : AudioCacheService.class.getMethods())
                    if (method.getName().equals(names[0]) && method.getParameterCount() == args.length) {
                        Object[] values = new Object[args.length];
                        for (int i = 0; i < args.length; i++) {
                            Class<?> type = method.getParameterTypes()[i];
                            values[i] = type == String.class ? args[i]
                                    : type == boolean.class ? (Object) Boolean.valueOf(args[i])
                                    : type == int.class ? (Object) Integer.valueOf(args[i])
                                    : CacheStatus.valueOf(args[i]);
                        }
                        System.out.println(names[0] + " returned " + method.invoke(service, values));
                    }
            }
            host.settle();
            print(host);
        }

        host.destroy();
        host.settle();
        print(host);
    }

    private static void print(AndroidHost host) {
        for (; host.seen < host.broadcasts.size(); host.seen++) {
            Intent intent = host.broadcasts.get(host.seen);
            StringBuilder line = new StringBuilder(intent.getAction().substring("com.free.kpopbts.".length()));
            if (intent.getExtras() != null)
                for (String key : intent.getExtras().keySet())
                    line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=')
                            .append(intent.getExtras().get(key));
            System.out.println(line);
        }
    }
}
