package com.free.kpopbts;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the map that AudioCacheSaver wrote to the app's own file named FILENAME, off the main
 * thread, and replies LOADED with it; a name with no file yet loads a new empty map. A file that
 * can't be read replies ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra("com.free.kpopbts.extra.FILENAME");
        File file = getFileStreamPath(name);

        Intent reply = new Intent("com.free.kpopbts.AudioCacheLoader.broadcast.LOADED");
        AudioCacheMap map = new AudioCacheMap();
        if (file.exists()) {
            Parcel parcel = Parcel.obtain();
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                byte[] data = new byte[(int) file.length()];
                in.readFully(data);
                parcel.unmarshall(data, 0, data.length);
                parcel.setDataPosition(0);
                map = AudioCacheMap.CREATOR.createFromParcel(parcel);
            } catch (IOException | RuntimeException e) {
                reply.setAction("com.free.kpopbts.AudioCacheLoader.broadcast.ERROR");
            } finally {
                parcel.recycle();
            }
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.free.kpopbts.extra.FILENAME", name);
        reply.putExtra("com.free.kpopbts.extra.AUDIO_CACHE", map);
        sendBroadcast(reply);
    }
}
