package com.samsung.android.spacear;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;

/**
 * The host's part of video playback, which Robolectric leaves to the test: each MP4 clip of res/raw is read
 * (its track header's size, its movie header's duration) and made known to MediaMetadataRetriever and
 * MediaPlayer under the android.resource:// address the app plays it from.
 */
public final class HostVideos {
    private HostVideos() {
    }

    public static void register(Context context) throws IOException, IllegalAccessException {
        for (Field field : R.raw.class.getFields()) {
            int id = field.getInt(null);
            byte[] data;
            try (InputStream in = context.getResources().openRawResource(id)) {
                data = in.readAllBytes();
            }
            ByteBuffer mp4 = ByteBuffer.wrap(data);
            if (data.length < 12 || mp4.getInt(4) != 0x66747970) continue; // 'ftyp'
            int tkhd = indexOf(data, "tkhd"), mvhd = indexOf(data, "mvhd");
            if (tkhd < 0 || mvhd < 0) continue;
            // version 0 boxes: mvhd timescale at +20 and duration at +24; tkhd width/height (16.16) at +84/+88
            long durationMs = 1000L * mp4.getInt(mvhd + 24) / mp4.getInt(mvhd + 20);
            String width = Integer.toString(mp4.getInt(tkhd + 84) >>> 16);
            String height = Integer.toString(mp4.getInt(tkhd + 88) >>> 16);
            for (String uri : new String[]{"android.resource://" + context.getPackageName() + "/" + id}) {
                DataSource source = DataSource.toDataSource(context, Uri.parse(uri));
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, width);
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, height);
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION,
                        Long.toString(durationMs));
                ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo((int) durationMs, 0));
            }
        }
    }

    private static int indexOf(byte[] data, String type) {
        byte[] t = type.getBytes();
        for (int i = 0; i + 4 <= data.length; i++) {
            if (data[i] == t[0] && data[i + 1] == t[1] && data[i + 2] == t[2] && data[i + 3] == t[3]) return i - 4;
        }
        return -1;
    }
}
