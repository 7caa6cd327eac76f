package app.music;

import android.os.Bundle;
import com.getcapacitor.BridgeActivity;

/** The program's start: Capacitor's bridge with the project's plugins registered. */
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
