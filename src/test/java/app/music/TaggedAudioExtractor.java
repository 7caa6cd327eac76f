package app.music;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import java.util.Map;
import org.jaudiotagger.audio.AudioHeader;
import org.jaudiotagger.audio.generic.GenericAudioHeader;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/**
 * Answers the audio track of the file that a URI or path serves, as a device's extractor does: its
 * mime, sample rate and channel count, read with jaudiotagger. A file it cannot read has no track.
 */
@Implements(MediaExtractor.class)
public class TaggedAudioExtractor extends ShadowMediaExtractor {
    @Implementation
    @Override
    protected void setDataSource(Context context, Uri uri, Map<String, String> headers) {
        super.setDataSource(context, uri, headers);
        if (getTrackCount() == 0 && addAudioTrack(DataSource.toDataSource(context, uri, headers), context, uri, null)) {
            super.setDataSource(context, uri, headers);
        }
    }

    @Implementation
    @Override
    protected void setDataSource(String path) {
        super.setDataSource(path);
        if (getTrackCount() == 0 && addAudioTrack(DataSource.toDataSource(path), null, null, path)) super.setDataSource(path);
    }

    private static boolean addAudioTrack(DataSource source, Context context, Uri uri, String path) {
        AudioHeader header;
        try {
            header = TaggedPictureRetriever.read(context, uri, path).getAudioHeader();
        } catch (Exception e) {
            return false;
        }
        String mime;
        switch (header.getFormat()) {
            case "Mp3": mime = "audio/mpeg"; break;
            case "Aac": mime = "audio/mp4a-latm"; break;
            case "Alac": mime = "audio/alac"; break;
            case "Ogg": mime = "audio/vorbis"; break;
            case "Flac": mime = "audio/flac"; break;
            default: return false;
        }
        // An MP3 header names its channel mode (Mono, Stereo, Joint Stereo, Dual); the others count them.
        int channels = header instanceof GenericAudioHeader ? ((GenericAudioHeader) header).getChannelNumber()
                : "Mono".equals(header.getChannels()) ? 1 : 2;
        addTrack(source, MediaFormat.createAudioFormat(mime, header.getSampleRateAsNumber(), channels), new byte[0]);
        return true;
    }
}
