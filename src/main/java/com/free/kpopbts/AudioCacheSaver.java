package com.free.kpopbts;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map, in its parcel form, to the app's own file named FILENAME, off the
 * main thread, and replies SAVED, or ERROR when writing fails.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra("com.free.kpopbts.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("com.free.kpopbts.extra.AUDIO_CACHE");

        Intent reply = new Intent("com.free.kpopbts.AudioCacheSaver.broadcast.SAVED");
        Parcel parcel = Parcel.obtain();
        try (FileOutputStream out = openFileOutput(name, MODE_PRIVATE)) {
            map.writeToParcel(parcel, 0);
            out.write(parcel.marshall());
        } catch (IOException e) {
            reply.setAction("com.free.kpopbts.AudioCacheSaver.broadcast.ERROR");
        } finally {
            parcel.recycle();
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.free.kpopbts.extra.FILENAME", name);
        sendBroadcast(reply);
    }
}
