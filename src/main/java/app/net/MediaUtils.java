/*
 * Joins several MP4 files into one file and rotates or mirrors bitmaps. mergeVideos reads each
 * input's tracks, gathers sound and video tracks apart, and writes one appended track of each kind
 * into a new MP4. The bitmap methods build a transform matrix and return a new bitmap, recycling
 * the input when a new one was made, or hand the input back unchanged if the copy runs out of
 * memory.
 */
package app.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.LinkedList;
import java.util.List;

public class MediaUtils {

    /**
     * A null list returns without writing anything. Tracks are joined in list order, so the output
     * plays the files in the order given; tracks whose handler is neither "soun" nor "vide" are
     * left out.
     */
    public static void mergeVideos(Context context, String outPath, List<String> filePaths) throws IOException {
        if (filePaths == null) {
            return;
        }

        Movie[] movies = new Movie[filePaths.size()];

        int i = 0;
        for (String filePath : filePaths) {
            movies[i] = MovieCreator.build(filePath);
            i++;
        }

        List<Track> videoTracks = new LinkedList<>();
        List<Track> audioTracks = new LinkedList<>();

        for (int j = 0; j < movies.length; j++) {
            for (Track t : movies[j].getTracks()) {
                if (t.getHandler().equals("soun")) {
                    audioTracks.add(t);
                }

                if (t.getHandler().equals("vide")) {
                    videoTracks.add(t);
                }
            }
        }

        Movie result = new Movie();

        // A kind with no tracks is skipped, so audio-only or video-only inputs still produce an
        // output.
        if (audioTracks.size() > 0) {
            result.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
        }
        if (videoTracks.size() > 0) {
            result.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));
        }
        Container out = new DefaultMp4Builder().build(result);
        RandomAccessFile ram = new RandomAccessFile(String.format(outPath), "rw");
        out.writeContainer(ram.getChannel());
        ram.close();
    }

    /**
     * Returns a rotated copy and recycles the input, so callers must use only the returned bitmap.
     * On OutOfMemoryError the input comes back unchanged. If createBitmap returns the source
     * itself, the identity check keeps it from being recycled.
     */
    public static Bitmap rotateBitmap(int photoDegree, Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.postRotate(photoDegree);

        Bitmap rotatedBm = null;
        try {
            rotatedBm = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (OutOfMemoryError e) {

        }
        if (rotatedBm == null) {
            rotatedBm = bitmap;
        }
        if (bitmap != rotatedBm) {
            bitmap.recycle();
        }

        return rotatedBm;
    }

    public static Bitmap rotateAndFlipBitmap(int photoDegree, Bitmap bitmap, boolean flipHor, boolean flipVer) {
        Matrix matrix = new Matrix();
        // The flips are applied after the rotation, in the rotated frame: postScale(-1, 1) mirrors
        // left to right and (1, -1) top to bottom. Recycling and the fallback on OutOfMemoryError
        // work as in rotateBitmap.
        matrix.postRotate(photoDegree);
        if (flipHor) {
            matrix.postScale(-1, 1);
        }
        if (flipVer) {
            matrix.postScale(1, -1);
        }

        Bitmap rotatedBm = null;
        try {
            rotatedBm = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (OutOfMemoryError e) {

        }
        if (rotatedBm == null) {
            rotatedBm = bitmap;
        }
        if (bitmap != rotatedBm) {
            bitmap.recycle();
        }

        return rotatedBm;
    }

}
