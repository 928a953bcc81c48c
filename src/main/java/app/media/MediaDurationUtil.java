package app.media;

import android.media.MediaMetadataRetriever;

import java.io.File;

/**
 * The play time of an audio or video file.
 */
public class MediaDurationUtil {

    /**
     * In milliseconds; 0 when the file can't be read.
     */
    public static int getDurationMillis(File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? 0 : Integer.parseInt(duration);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
            }
        }
    }
}
