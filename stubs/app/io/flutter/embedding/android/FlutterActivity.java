// Stand-in for the UI engine's activity (io.flutter.embedding.android.FlutterActivity), which no
// registry serves: a plain Activity showing a plain placeholder view where the engine would draw.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class FlutterActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Flutter's own onCreate attaches an engine; this stub starts none.
        FrameLayout placeholder = new FrameLayout(this);
        placeholder.setBackgroundColor(0xFF1E88E5);
        setContentView(placeholder);
    }
}
