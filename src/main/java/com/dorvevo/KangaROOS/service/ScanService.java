package com.dorvevo.KangaROOS.service;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.provider.MediaStore;

import com.dorvevo.KangaROOS.KANGAROOS;
import com.xiong.infrastructure.commom.cache.CacheManager;
import com.xiong.infrastructure.commom.logger.CLog;
import com.xiong.infrastructure.infrastructure.eventbus.EventAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

/**
 * Reads the device's songs from MediaStore, caches them under "SONGS_BEAN_KEYS" (MusicFragment
 * restores the list from there at the next start) and posts them as a ScanMusicResultEvent to
 * MusicFragment and PlayService. Scans once when created and again on every RefreshMusicEvent.
 */
public class ScanService extends Service {
    private static final String TAG = ScanService.class.getSimpleName();

    public static final String SONGS_BEAN_KEYS = "SONGS_BEAN_KEYS";

    @Override
    public void onCreate() {
        super.onCreate();
        EventAgent.register(this);
        scan();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventAgent.unregister(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound.
        return null;
    }

    @Subscribe
    public void onEvent(RefreshMusicEvent event) {
        scan();
    }

    /**
     * The query runs on the app's executor because a large library makes it slow; the result
     * event is posted from there and delivered to MAIN subscribers on the main thread.
     */
    private void scan() {
        KANGAROOS.getInstance().getExecutorService().execute(() -> {
            List<SongBean> songBeans = new ArrayList<>();
            // "IS NOT 0" keeps rows the media scanner has not flagged (NULL) and drops ringtones,
            // alarms and notifications, which it flags with 0.
            Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ALBUM_ID},
                    MediaStore.Audio.Media.IS_MUSIC + " IS NOT 0", null, MediaStore.Audio.Media.TITLE);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        songBeans.add(new SongBean(cursor.getString(0), cursor.getString(1), cursor.getLong(2)));
                    }
                } finally {
                    cursor.close();
                }
            }
            CLog.i(TAG, "scanned songs = " + songBeans.size());
            CacheManager.writeObject(new SongsBean(songBeans), SONGS_BEAN_KEYS);
            EventAgent.post(new ScanMusicResultEvent(songBeans));
        });
    }

    /**
     * One song. Two beans are the same song when their paths match, so a rescanned list still
     * contains the cached last-played bean.
     */
    public static class SongBean implements Serializable {
        private static final long serialVersionUID = 1L;

        public String path;
        public String title;
        public long albumId;

        public SongBean(String path, String title, long albumId) {
            this.path = path;
            this.title = title;
            this.albumId = albumId;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof SongBean && path != null && path.equals(((SongBean) o).path);
        }

        @Override
        public int hashCode() {
            return path == null ? 0 : path.hashCode();
        }
    }

    /**
     * The cached form of a scan result.
     */
    public static class SongsBean implements Serializable {
        private static final long serialVersionUID = 1L;

        public List<SongBean> songBeans;

        public SongsBean(List<SongBean> songBeans) {
            this.songBeans = songBeans;
        }
    }

    public static class ScanMusicResultEvent {
        public List<SongBean> songBeans;

        public ScanMusicResultEvent(List<SongBean> songBeans) {
            this.songBeans = songBeans;
        }
    }

    public static class RefreshMusicEvent {
    }
}
