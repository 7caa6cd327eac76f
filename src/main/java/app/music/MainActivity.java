/*
 * Starts the app as a Capacitor bridge with four plugins registered, and turns share and view
 * intents into string URIs queued for the library plugin to pick up later. onCreate sets up the
 * plugins before the bridge starts; onNewIntent collects URIs from whichever of the three handled
 * actions arrived, drops nulls and passes the list to PendingUriQueue.
 */
package app.music;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import app.storage.PendingUriQueue;
import com.getcapacitor.BridgeActivity;
import com.jalvirix.applemusic.AppleMusicPlugin;
import com.jalvirix.librarydb.LibraryDbPlugin;
import com.jalvirix.server.jellyfin.ServerJellyfinPlugin;
import com.jalvirix.serversync.ServerSyncPlugin;
import java.util.ArrayList;
import java.util.List;

/** The program's start: Capacitor's bridge with the project's plugins registered. */
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration has to come before super.onCreate, because the bridge is built there from
        // the plugins registered so far.
        registerPlugin(LibraryDbPlugin.class);
        registerPlugin(ServerSyncPlugin.class);
        registerPlugin(ServerJellyfinPlugin.class);
        registerPlugin(AppleMusicPlugin.class);
        super.onCreate(savedInstanceState);
    }

    /**
     * Audio shared or opened with the app (BridgeActivity hands the starting intent here too) goes
     * to the queue that LibraryDb's resolveSharedAudio drains.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A null intent gives a null action, which matches no branch, so an empty list is
        // enqueued.
        String action = intent == null ? null : intent.getAction();
        List<Uri> shared = new ArrayList<>();
        if (Intent.ACTION_SEND.equals(action)) {
            shared.add(intent.getParcelableExtra(Intent.EXTRA_STREAM));
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            List<Uri> streams = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (streams != null) {
                shared.addAll(streams);
            }
        } else if (Intent.ACTION_VIEW.equals(action)) {
            shared.add(intent.getData());
        }
        List<String> uris = new ArrayList<>();
        for (Uri uri : shared) {
            // EXTRA_STREAM or the data URI can be missing, which would leave a null in the list,
            // so nulls are skipped here.
            if (uri != null) {
                uris.add(uri.toString());
            }
        }
        PendingUriQueue.enqueueUris(uris);
    }
}
