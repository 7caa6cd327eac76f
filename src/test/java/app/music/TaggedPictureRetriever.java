/*
 * A Robolectric shadow of MediaMetadataRetriever that keeps the data source it was given and
 * answers the embedded-picture query by parsing that source with the jaudiotagger library. Both
 * setDataSource overloads still call the stock shadow, then store their arguments in fields that
 * getEmbeddedPicture passes to the static read helper. read opens a plain path or a file URI
 * directly. For any other URI it first copies the bytes through the content resolver into a
 * temporary file.
 */
package app.music;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.OpenableColumns;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** Answers getEmbeddedPicture() with the picture that the file's tag holds, as a device's retriever does. */
@Implements(MediaMetadataRetriever.class)
public class TaggedPictureRetriever extends ShadowMediaMetadataRetriever {
    static {
        // Runs once, when the class loads; silencing the tag library's logger keeps its output out
        // of the test log for every later read.
        Logger.getLogger("org.jaudiotagger").setLevel(Level.OFF);
    }

    /**
     * Set only by the path overload. read checks it before the URI, so a path stays in force even
     * if the URI overload is called later on the same retriever.
     */
    private String path;
    private Context context;
    private Uri uri;

    @Implementation
    @Override
    protected void setDataSource(String path) {
        super.setDataSource(path);
        this.path = path;
    }

    @Implementation
    @Override
    protected void setDataSource(Context context, Uri uri) {
        super.setDataSource(context, uri);
        this.context = context;
        this.uri = uri;
    }

    @Implementation
    protected byte[] getEmbeddedPicture() {
        try {
            // Every failure lands in the catch below and reads as no picture, the same answer as a
            // tag without artwork. That includes an unreadable or unsupported file, and no data
            // source at all, where uri is null.
            Tag tag = read(context, uri, path).getTag();
            Artwork art = tag == null ? null : tag.getFirstArtwork();
            return art == null ? null : art.getBinaryData();
        } catch (Exception e) {
            return null;
        }
    }

    /** Reads the audio file that a path, a file URI or a served document names, tag and audio header. */
    static AudioFile read(Context context, Uri uri, String path) throws Exception {
        File file = path != null ? new File(path) : "file".equals(uri.getScheme()) ? new File(uri.getPath()) : null;
        if (file != null) return AudioFileIO.read(file);
        // The tag library reads files by their extension: a served document is copied under its name.
        String name = "audio";
        // A null cursor, an empty cursor or a null name all keep "audio", which has no extension.
        try (Cursor c = context.getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst() && c.getString(0) != null) name = c.getString(0);
        }
        // createTempFile puts a random part between prefix and suffix, so the copy ends with "-"
        // plus the display name and keeps its extension, e.g. audio123-song.flac.
        File temp = File.createTempFile("audio", "-" + name);
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            Files.copy(in, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return AudioFileIO.read(temp);
        } finally {
            // Runs whether the copy or the parse fails. The AudioFile returned has already read
            // its tag and header, and getEmbeddedPicture only asks it for the tag.
            temp.delete();
        }
    }
}
