/*
 * Hosts a drawing canvas with a brush toolbox and a toolbar, loads a starting image and saves the
 * finished drawing to the gallery. The starting image comes from the intent's data URI, from a
 * bitmap extra, or from a key into a static map that postBitmap and launch fill before the
 * activity starts. Canvas callbacks drive the screen: init events set the drawable content area
 * and load brushes, and history changes toggle undo and redo. Toolbox callbacks forward brush,
 * undo and redo actions to the canvas. Both save paths ask for storage permission first, render
 * the full canvas, write it to the gallery and call the onDrawingSaved hook, while mIsSaving makes
 * back presses do nothing.
 */
package com.melnorix.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.melnorix.sdk.canvas.DLBrush;
import com.melnorix.sdk.canvas.DLBrushType;
import com.melnorix.sdk.listeners.MelnorixCanvasEventsListener;
import com.melnorix.sdk.listeners.RenderToImageListener;
import com.melnorix.sdk.toolbox.Brush;
import com.melnorix.sdk.toolbox.BrushesToolboxView;
import com.melnorix.sdk.toolbox.ToolboxListener;
import com.melnorix.sdk.utils.Utils;
import com.melnorix.sdk.views.CoverView;
import com.melnorix.sdk.views.MelnorixView;
import com.splunk.mint.Mint;
import com.splunk.mint.MintLogLevel;

import java.util.List;
import java.util.WeakHashMap;

public class EditorActivity extends AppCompatActivity implements MelnorixCanvasEventsListener, ToolboxListener {

    public static final String EXTRAS_DATA = "data";
    private static final String EXTRAS_DATA_SPARSE_KEY = "data_sparse_key";
    public static final String EXTRA_SQUARE_CANVAS = "extra_square_canvas";
    public static final String EXTRA_EMPTY_BOND_PAPER = "EMPTY_BOND_PAPER";
    /**
     * Shared by every instance so a bitmap can be handed over without putting it in the intent;
     * onCreate removes an entry once it has loaded it.
     */
    private static WeakHashMap<Integer, Bitmap> mBitmapPipe = new WeakHashMap<>();
    private static final String EXTRA_IMAGE_TRANSITION = "transition_image";

    private static final int REQUEST_WRITE_STORAGE_SAVE = 1;
    private static final int REQUEST_WRITE_STORAGE_SAVE_AND_EXIT = 2;

    private MelnorixView mMelnorixView;
    private BrushesToolboxView mBrushesToolbox;
    private Toolbar mToolbar;
    private int mBrushesCount = 0;
    private Bitmap mImage;
    private boolean mIsSaving;

    /*
     * Stores the bitmap in a static map under a free key and puts that key in the intent.
     * onCreate looks the bitmap up by that key and loads it as the canvas image.
     */
    public static int postBitmap(Intent intent, Bitmap bitmap) {
        // Keys start at 1 and count up to the first unused one, so with keys 1 and 2 taken the
        // bitmap goes under 3; this keeps every key above the -1 default that onCreate rejects.
        int key = 0;
        do {
            key++;
        } while (mBitmapPipe.containsKey(key));
        mBitmapPipe.put(key, bitmap);
        intent.putExtra(EXTRAS_DATA_SPARSE_KEY, key);
        return key;
    }

    public static void launch(Activity activity, View transitionView, Bitmap image) {
        ActivityOptionsCompat options =
                ActivityOptionsCompat.makeSceneTransitionAnimation(activity, transitionView, EXTRA_IMAGE_TRANSITION);
        Intent intent = new Intent(activity, EditorActivity.class);
        int extra = postBitmap(intent, image);
        // onCreate only checks that this extra is present, then gives the canvas the same
        // transition name that makeSceneTransitionAnimation used for the shared element.
        intent.putExtra(EXTRA_IMAGE_TRANSITION, extra);
        ActivityCompat.startActivity(activity, intent, options.toBundle());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features and flags are set before super.onCreate and setContentView, and the
        // result defaults to cancelled, so any exit other than a successful save-and-exit reports
        // RESULT_CANCELED.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setResult(RESULT_CANCELED);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_editor);
        mMelnorixView = findViewById(R.id.doodleLyView);
        mBrushesToolbox = findViewById(R.id.brushesToolbox);
        mBrushesToolbox.setListener(this);

        // Use the toolbar as the action bar; its navigation button acts as back.
        mToolbar = findViewById(R.id.the_toolbar);
        setSupportActionBar(mToolbar);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mMelnorixView.setCanvasEventsListener(this);

        // Reads the optional "no_logo" meta-data flag; if the activity has no meta-data bundle the
        // resulting exception is swallowed and the logo stays visible.
        try {
            ActivityInfo ai = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
            boolean hideLogo = ai.metaData.getBoolean("no_logo", false);
            if(hideLogo) {
                findViewById(R.id.layout_logo).setVisibility(View.GONE);
            }
        }
        catch (Exception e) {
        }

        Intent intent = getIntent();
        // Sources are tried in order and only the first present one is used: data URI, then the
        // "data" bitmap extra, then the static map key.
        if(intent.getData() != null) {
            try {
                mMelnorixView.setBackgroundImage(intent.getData());
            } catch (Exception e) {
                e.printStackTrace();
                Mint.logEvent("load_image_url", MintLogLevel.Error, "url", intent.getDataString());
                Toast.makeText(this, "Unable to open the image", Toast.LENGTH_LONG).show();
            }
        }
        else if (intent.hasExtra(EXTRAS_DATA)) {
            mImage = (Bitmap) intent.getExtras().get(EXTRAS_DATA);
            mMelnorixView.setBackgroundImage(mImage);
        } else if (intent.hasExtra(EXTRAS_DATA_SPARSE_KEY)) {
            // A missing key reads as -1 and is skipped; if the map no longer holds the bitmap, the
            // canvas keeps no background image.
            int key = intent.getExtras().getInt(EXTRAS_DATA_SPARSE_KEY, -1);
            if (key >= 0) {
                mImage = mBitmapPipe.get(key);
                if (mImage != null) {
                    mMelnorixView.setBackgroundImage(mImage);
                    // Removing the entry after use stops the static map from holding the bitmap
                    // for later launches.
                    mBitmapPipe.remove(key);
                }
            }
        }

        if (intent != null) {
            if (intent.hasExtra(EXTRA_IMAGE_TRANSITION)) {
                ViewCompat.setTransitionName(mMelnorixView, EXTRA_IMAGE_TRANSITION);
            }
            // The square canvas wins when both size extras are set; with neither set, the canvas
            // keeps its default size.
            if (intent.getBooleanExtra(EXTRA_SQUARE_CANVAS, false)) {
                mMelnorixView.setCanvasSize(MelnorixView.CanvasSize.SQUARE);
            } else if(intent.getBooleanExtra(EXTRA_EMPTY_BOND_PAPER, false)) {
                mMelnorixView.setCanvasSize(MelnorixView.CanvasSize.BOND_PAPER);
            }
        }

        // Keeps the toolbar drawn above the canvas, which fills the same layout.
        mToolbar.bringToFront();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (mMelnorixView != null) {
            // Takes the canvas's current height as the new width and its width as the new height,
            // so the rect matches the rotated size before the view lays out again. With height
            // 1920, toolbar 168, padding 24 and toolbox 200, the rect runs from top 192 to bottom
            // 1696.
            int width = mMelnorixView.getHeight(),
                    height = mMelnorixView.getWidth();
            int toolbarSize = Utils.getThemeAttributeDimensionSize(this, android.R.attr.actionBarSize);
            int toolboxSize = getResources().getDimensionPixelSize(R.dimen.toolbox_height);
            int paddingSize = getResources().getDimensionPixelSize(R.dimen.editor_content_padding);
            mMelnorixView.setContentRect(0, toolbarSize + paddingSize,
                    width, height - toolboxSize - paddingSize, true);
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.editor, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        int itemId = item.getItemId();
        if(itemId == R.id.action_save) {
            saveAndExit();
            handled = true;
        }
        else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        // Back does nothing while a save is rendering or writing. Otherwise an enabled undo counts
        // as unsaved work: Discard finishes the activity, Cancel just closes the dialog.
        if(!mIsSaving) {
            if (mBrushesToolbox.isUndoEnabled()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
                builder.setMessage(getString(R.string.alert_you_have_unsaved_drawing));
                builder.setNegativeButton(R.string.action_cancel, null)
                        .setPositiveButton(R.string.action_discard, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                builder.show();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The request code says which operation asked for permission, so a grant reruns that same
        // operation; a denial or an empty result only shows a toast.
        if(requestCode == REQUEST_WRITE_STORAGE_SAVE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) save();
            else Toast.makeText(this, "The app was not allowed to write to your storage. Hence, it cannot function properly. Please consider granting it this permission", Toast.LENGTH_LONG).show();
        }
        else if(requestCode == REQUEST_WRITE_STORAGE_SAVE_AND_EXIT) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) saveAndExit();
            else Toast.makeText(this, "The app was not allowed to write to your storage. Hence, it cannot function properly. Please consider granting it this permission", Toast.LENGTH_LONG).show();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Saving the canvas and then exiting the activity
     */
    protected void saveAndExit() {
        // Without the permission this only requests it and returns; onRequestPermissionsResult
        // calls this method again once it is granted.
        boolean granted = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if(!granted) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_WRITE_STORAGE_SAVE_AND_EXIT);
        }
        else {
            mIsSaving = true;
            ((CoverView) findViewById(R.id.view_loadingCover)).show();
            findViewById(R.id.progressBar_loading).setVisibility(View.VISIBLE);
            // Rendering reports back through the listener. On success the launching intent is
            // reused with the saved image's URI and JPEG type as the RESULT_OK result before
            // finishing.
            mMelnorixView.renderFullCanvas(new RenderToImageListener() {
                @Override
                public void onImageRendered(Bitmap bitmap) {
                    try {
                        Uri imageUri = Utils.saveImageToGallery(EditorActivity.this, bitmap);
                        Intent intent;
                        if (getIntent() != null) intent = getIntent();
                        else intent = new Intent();
                        intent.setDataAndType(imageUri, "image/jpeg");
                        onDrawingSaved(imageUri, "image/jpeg", true);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(EditorActivity.this, R.string.toast_unable_to_save_image,
                                Toast.LENGTH_LONG).show();
                        findViewById(R.id.progressBar_loading).setVisibility(View.GONE);
                        ((CoverView) findViewById(R.id.view_loadingCover)).hide();
                    }
                    mIsSaving = false;
                }
            });
        }
    }

    /**
     * Empty hook for subclasses, called after each successful gallery write; exit is true only on
     * the save-and-exit path.
     */
    protected void onDrawingSaved(Uri imageUri, String mimeType, boolean exit) {

    }

    /**
     * Same permission flow as saveAndExit, but the activity stays open and no result is set.
     */
    protected void save() {
        boolean granted = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if(!granted) {
            ActivityCompat.requestPermissions(this, new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, REQUEST_WRITE_STORAGE_SAVE);
        }
        else {
            mIsSaving = true;
            ((CoverView) findViewById(R.id.view_loadingCover)).show();
            findViewById(R.id.progressBar_loading).setVisibility(View.VISIBLE);
            // Rendering is posted to the canvas's message queue so it runs after the loading cover
            // has been shown.
            mMelnorixView.post(new Runnable() {
                @Override
                public void run() {
                    mMelnorixView.renderFullCanvas(new RenderToImageListener() {
                        @Override
                        public void onImageRendered(Bitmap bitmap) {
                            try {
                                Uri imageUri = Utils.saveImageToGallery(EditorActivity.this, bitmap);
                                onDrawingSaved(imageUri, "image/jpeg", false);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(EditorActivity.this, R.string.toast_unable_to_save_image,
                                        Toast.LENGTH_LONG).show();
                            } finally {
                                findViewById(R.id.progressBar_loading).setVisibility(View.GONE);
                                ((CoverView) findViewById(R.id.view_loadingCover)).hide();
                            }
                            mIsSaving = false;
                        }
                    });
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The canvas is told about resume and pause after the activity's own lifecycle step.
        mMelnorixView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMelnorixView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // mImage is set only when the image came from a bitmap extra or the static map, not from a
        // URI, so only those bitmaps are recycled here.
        if(mImage != null && !mImage.isRecycled()) {
            mImage.recycle();
        }
    }

    @Override
    public void onCanvasInit(MelnorixView canvasView) {
        // Brushes reach the toolbox only when the canvas is attached and the brush count has
        // changed, so repeated init callbacks with the same list don't reload the toolbox.
        if (mMelnorixView != null && mMelnorixView.getParent() != null) {
            List<DLBrush> dlBrushes = mMelnorixView.getBrushes();
            if (dlBrushes != null && mBrushesCount != dlBrushes.size()) {
                mBrushesCount = dlBrushes.size();
                // PermanentMarker is passed to the toolbox together with the brush list.
                mBrushesToolbox.setDlBrushes(dlBrushes, DLBrushType.PermanentMarker);
            }
        }
    }

    @Override
    public void onCanvasInitBegan(MelnorixView canvasView) {
        // Uses the canvas's current size. The content area starts below the toolbar plus padding
        // and ends above the toolbox minus padding, the same layout as onConfigurationChanged but
        // with false as the last argument.
        int width = canvasView.getWidth(),
                height = canvasView.getHeight();
        int toolbarSize = Utils.getThemeAttributeDimensionSize(this, android.R.attr.actionBarSize);
        int toolboxSize = getResources().getDimensionPixelSize(R.dimen.toolbox_height);
        int paddingSize = getResources().getDimensionPixelSize(R.dimen.editor_content_padding);

        mMelnorixView.setContentRect(0, toolbarSize + paddingSize,
                width, height - toolboxSize - paddingSize,  false);
    }

    @Override
    public void onCanvasDestroy(MelnorixView canvasView) {

    }

    @Override
    public void onDrawingHistoryChanged(boolean canUndo, boolean canRedo) {
        // This undo state is also what onBackPressed reads to decide whether to warn about unsaved
        // work.
        mBrushesToolbox.setUndoRedoEnabled(canUndo, canRedo);
    }

    @Override
    public boolean onBrushChanged(Brush brush) {
        // Passes the brush type and its color as an int to the canvas and returns the canvas's
        // answer to the toolbox.
        return mMelnorixView.setBrush(brush.getBrushType(), brush.getColor().getIntColor());
    }

    @Override
    public void onUndoClicked() {
        mMelnorixView.undo();
    }

    @Override
    public void onRedoClicked() {
        mMelnorixView.redo();
    }
}
