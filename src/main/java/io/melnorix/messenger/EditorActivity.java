/*
 * Adapts the SDK drawing editor for this app. It titles the action bar from the "title" extra,
 * adds a send action that saves and exits, and maps the save item to save(). It also reports app
 * events while visible and shows a toast only for saves that leave the editor open.
 */
package io.melnorix.messenger;

import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.facebook.appevents.AppEventsLogger;

@SuppressWarnings("deprecation")
public class EditorActivity extends com.melnorix.sdk.EditorActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(getIntent().getStringExtra("title"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.editor, menu);
        final MenuItem sendMenuItem = menu.findItem(R.id.action_send);
        // The send item uses a custom layout as its action view, so clicks on it need their own
        // listener.
        sendMenuItem.setActionView(R.layout.messenger_send_button);
        View actionView = sendMenuItem.getActionView();
        actionView.setClickable(true);
        actionView.setFocusable(true);
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routes the send item through onOptionsItemSelected, which passes it on to the
                // superclass, and then saves and exits.
                onOptionsItemSelected(sendMenuItem);
                saveAndExit();
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        if (item.getItemId() == R.id.action_save) {
            save();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(this);
        App.sendScreenView("Melnorix Editor");
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);
    }

    @Override
    protected void onDrawingSaved(Uri imageUri, String mimeType, boolean finishing) {
        // Only saves where finishing is false show the toast.
        if (!finishing) {
            Toast.makeText(this, R.string.saved, Toast.LENGTH_SHORT).show();
        }
    }
}
