package app.music;

import android.os.Bundle;
import com.getcapacitor.BridgeActivity;
import com.jalvirix.applemusic.AppleMusicPlugin;
import com.jalvirix.librarydb.LibraryDbPlugin;
import com.jalvirix.server.jellyfin.ServerJellyfinPlugin;
import com.jalvirix.serversync.ServerSyncPlugin;

/** The program's start: Capacitor's bridge with the project's plugins registered. */
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(LibraryDbPlugin.class);
        registerPlugin(ServerSyncPlugin.class);
        registerPlugin(ServerJellyfinPlugin.class);
        registerPlugin(AppleMusicPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
