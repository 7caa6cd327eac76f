/*
 * Supplies the shared plumbing for queue item providers. attach stores the queue, config, executor
 * and listener, then runs the subclass's loadItems on the executor. Load results travel as Handler
 * messages (1 loaded, 2 failed, 3 completed, 4 progress) to a Handler on the caller's looper, so
 * ProviderListener callbacks run on that looper's thread and not on the worker thread. reportTo
 * fills a PlaybackEvent from the item at a position and from the provider's name, subtitle and
 * artwork. The common fields are saved in the same order through both Parcel and Externalizable,
 * and the catalog subclass appends its own fields after them.
 */
package com.apple.android.music.playback.queue;

import android.os.Handler;
import android.os.Message;
import android.os.Parcel;

import com.apple.android.music.playback.model.PlayerMediaItem;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.concurrent.ExecutorService;

public abstract class BasePlaybackQueueItemProvider implements Handler.Callback, PlaybackQueueItemProvider {
    private static final long serialVersionUID = 4;
    protected com.apple.android.music.playback.config.ReportingConfig context;
    protected int containerIndex;
    protected ExecutorService executor;
    protected Handler handler;
    protected PlaybackQueueItemProvider.ProviderListener listener;
    protected String name;
    protected PlaybackQueue queue;
    protected int queueId;
    protected int shuffleMode;
    protected int startIndex;
    protected String subtitle;
    protected String artworkUrl = null;
    private static final String LOG_TAG = "a";

    /**
     * Runs on the executor thread. An IOException from loadItems is posted as message 2 carrying
     * the exception, and handleMessage turns it into onLoadFailed; other exceptions are not caught
     * here.
     */
    protected final class LoadTask implements Runnable {
        @Override // java.lang.Runnable
        public void run() {
            try {
                BasePlaybackQueueItemProvider.this.loadItems();
            } catch (IOException ex) {
                String tag = LOG_TAG;
                ex.toString();
                BasePlaybackQueueItemProvider.this.handler.obtainMessage(2, ex).sendToTarget();
            }
        }
    }

    // Maps the provider's id type to the reported container type
    private static int mapState(int from) {
        switch (from) {
            case 1:
                return 3;
            case 2:
                return 2;
            case 3:
                return 1;
            case 4:
                return 4;
            // Any id type outside 1 to 4, including 0, is reported as container type 0.
            default:
                return 0;
        }
    }

    /**
     * Translates an item's type for reporting: type 3 gives 10, type 4 gives 11, types 5 and 6
     * give 8, and types 1, 2 and any unlisted value give 1.
     */
    private static int mapMediaKind(int from) {
        switch (from) {
            case 1:
            case 2:
            default:
                return 1;
            case 3:
                return 10;
            case 4:
                return 11;
            case 5:
            case 6:
                return 8;
        }
    }

    /**
     * Returns 1 for item types 2, 3, 4, 6 and 7, and 0 for type 5 or any other value; reportTo
     * passes the result to setAudioKind.
     */
    private static int isAudioKind(int from) {
        switch (from) {
            case 2:
            case 3:
            case 4:
            case 6:
            case 7:
                return 1;
            case 5:
            default:
                return 0;
        }
    }

    protected BasePlaybackQueueItemProvider() {
        this(-1);
    }

    /**
     * queueId stays -1 until setQueueId or deserialization sets it, and in this code
     * containerIndex changes only through deserialization.
     */
    protected BasePlaybackQueueItemProvider(int startIndex) {
        this.startIndex = startIndex;
        this.shuffleMode = 0;
        this.containerIndex = -1;
        this.queueId = -1;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Changing one side without
     * the other shifts every later field, including the subclass fields that follow.
     */
    protected BasePlaybackQueueItemProvider(Parcel in) {
        this.queueId = in.readInt();
        this.startIndex = in.readInt();
        this.shuffleMode = in.readInt();
        this.containerIndex = in.readInt();
        this.name = in.readString();
        this.subtitle = in.readString();
        this.artworkUrl = in.readString();
    }

    /**
     * A thrown IOException reaches the listener as a load failure through LoadTask. Success is
     * signalled by sending message 1 to handler, as the catalog provider does.
     */
    protected abstract void loadItems() throws IOException;

    @Override // com.apple.android.music.playback.queue.PlaybackQueueItemProvider
    public int getQueueId() {
        return this.queueId;
    }

    /**
     * Builds a new Handler on the given handler's looper with this object as its callback, so the
     * messages reach handleMessage here. Every field is assigned before the load task is submitted
     * because loadItems reads them on the worker thread.
     */
    @Override // com.apple.android.music.playback.queue.PlaybackQueueItemProvider
    public void attach(PlaybackQueue owner, com.apple.android.music.playback.config.ReportingConfig context, ExecutorService executor, Handler handler, PlaybackQueueItemProvider.ProviderListener listener) {
        this.queue = owner;
        this.context = context;
        this.handler = new Handler(handler.getLooper(), this);
        this.listener = listener;
        this.executor = executor;
        executor.submit(new LoadTask());
    }

    /**
     * Does nothing when the position has no item. The item id is parsed as a long only when
     * getItemIdType returns 1, and a non-numeric id then throws NumberFormatException. The
     * container type comes from the subclass's getIdType through mapState.
     */
    @Override // com.apple.android.music.playback.queue.PlaybackQueueItemProvider
    public void reportTo(com.apple.android.music.playback.reporting.PlaybackEvent reporter, int position) {
        PlayerMediaItem mediaItem = getItemAt(position);
        if (mediaItem != null) {
            reporter.setName(this.name);
            reporter.setDuration(mediaItem.getDuration());
            reporter.setSubtitle(this.subtitle);
            int idType = getIdType();
            reporter.setArtworkUrl(this.artworkUrl);
            if (mediaItem.getItemIdType() == 1) {
                reporter.setItemId(Long.parseLong(mediaItem.getItemId()));
            }
            reporter.setContainerType(mapState(idType));
            reporter.setMediaType(mapMediaKind(mediaItem.getType()));
            reporter.setAudioKind(isAudioKind(mediaItem.getType()));
        }
    }

    /**
     * With the listener cleared, handleMessage drops results that arrive later; this does not
     * cancel a load that was already submitted.
     */
    @Override // com.apple.android.music.playback.queue.PlaybackQueueItemProvider
    public void release(boolean stopping) {
        this.listener = null;
    }

    @Override // com.apple.android.music.playback.queue.PlaybackQueueItemProvider
    public boolean isIndexValid(int index) {
        return true;
    }

    @Override // com.apple.android.music.playback.queue.PlaybackQueueItemProvider
    public final void setQueueId(int queueId) {
        this.queueId = queueId;
    }

    @Override // com.apple.android.music.playback.queue.PlaybackQueueItemProvider
    public boolean isPreloading() {
        return false;
    }

    @Override // com.apple.android.music.playback.queue.PlaybackQueueItemProvider
    public int getStartItemIndex() {
        return this.startIndex;
    }

    @Override // com.apple.android.music.playback.queue.PlaybackQueueItemProvider
    public void setShuffleMode(int mode) {
        this.shuffleMode = mode;
    }

    @Override // com.apple.android.music.playback.queue.PlaybackQueueItemProvider
    public int getShuffleMode() {
        return this.shuffleMode;
    }

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    @Override // com.apple.android.music.playback.queue.PlaybackQueueItemProvider
    public int getContainerIndex() {
        return this.containerIndex;
    }

    @Override // android.os.Handler.Callback
    public boolean handleMessage(Message msg) {
        // The listener is read once into a local so that a release on another thread cannot null
        // it between the null check and the call.
        PlaybackQueueItemProvider.ProviderListener listener = this.listener;
        switch (msg.what) {
            case 1:
                if (listener != null) {
                    listener.onLoaded(this);
                }
                break;
            case 2:
                if (listener != null) {
                    listener.onLoadFailed(this, (IOException) msg.obj);
                }
                break;
            case 3:
                if (listener != null) {
                    listener.onCompleted(this);
                }
                break;
            case 4:
                if (listener != null) {
                    listener.onProgress(this, msg.arg1);
                }
                break;
            default:
                // Unknown codes return false, so the Handler falls back to its own handleMessage.
                return false;
        }
        return true;
    }

    /**
     * Must mirror writeExternal: four ints, then name, subtitle and artwork as objects, any of
     * which may be null.
     */
    @Override // java.io.Externalizable
    public void readExternal(ObjectInput oin) throws IOException, ClassNotFoundException {
        this.queueId = oin.readInt();
        this.startIndex = oin.readInt();
        this.shuffleMode = oin.readInt();
        this.containerIndex = oin.readInt();
        this.name = (String) oin.readObject();
        this.subtitle = (String) oin.readObject();
        this.artworkUrl = (String) oin.readObject();
    }

    @Override // java.io.Externalizable
    public void writeExternal(ObjectOutput oout) throws IOException {
        oout.writeInt(this.queueId);
        oout.writeInt(this.startIndex);
        oout.writeInt(this.shuffleMode);
        oout.writeInt(this.containerIndex);
        oout.writeObject(this.name);
        oout.writeObject(this.subtitle);
        oout.writeObject(this.artworkUrl);
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.queueId);
        out.writeInt(this.startIndex);
        out.writeInt(this.shuffleMode);
        out.writeInt(this.containerIndex);
        out.writeString(this.name);
        out.writeString(this.subtitle);
        out.writeString(this.artworkUrl);
    }
}
