/*
 * Starts MusicboxActivity standalone from a launcher intent and as a plug-in inside a bare host
 * Activity, then draws each window into a PNG under target. installPlugin and startPlugin are
 * shared with MusicboxActivityTest and must be called in that order, because the plug-in reads its
 * images and music from the files copied into the host's files directory. Native graphics mode
 * makes drawing produce real pixels for the snapshot.
 */
package com.tellatra.musicbox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Stands in for Android's launcher and for the toolbox app, which can't be had here: starts
 * MusicboxActivity both ways under Robolectric and writes what each window shows to target/.
 * Run with: mvn -B test -Dtest=MusicboxStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MusicboxStart {

    @Before
    public void knowMediaLength() {
        // A device's player reads the length from the file; Robolectric's has to be told.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @Test
    public void standalone() throws IOException {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        snapshot(Robolectric.buildActivity(MusicboxActivity.class, launcher).setup().get(), "musicbox-standalone.png");
    }

    @Test
    public void asToolboxPlugin() throws IOException {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        installPlugin(host.getFilesDir());
        startPlugin(host);
        snapshot(host, "musicbox-toolbox.png");
    }

    /** What the toolbox does when it installs the plug-in: copies its images and music. */
    static void installPlugin(File hostFilesDir) throws IOException {
        // Only drawable-xhdpi and raw are copied, so a resource kept in any other folder is not
        // there for the plug-in.
        for (String folder : new String[] {"drawable-xhdpi", "raw"}) {
            File target = new File(hostFilesDir, "musicbox/res/" + folder);
            target.mkdirs();
            // The relative path resolves against the working directory, so this must run from the
            // project root; listFiles returns null for a missing folder, and the loop would then
            // throw.
            for (File file : new File("src/main/res/" + folder).listFiles()) {
                // REPLACE_EXISTING lets a repeated install into the same directory succeed.
                Files.copy(file.toPath(), new File(target, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** What the toolbox does when it shows the plug-in in its own window. */
    static MusicboxActivity startPlugin(Activity host) {
        // The activity is created with new rather than by Robolectric, so no lifecycle runs on its
        // own, and every call below is made by hand.
        MusicboxActivity plugin = new MusicboxActivity();
        // The host must be set before onCreate so that the views go into the host's window.
        plugin.setActivity(host);
        Bundle state = new Bundle();
        // The flag goes in the Bundle passed as the saved state to onCreate, which is how the
        // toolbox start is signalled here.
        state.putBoolean(BaseActivity.EXTRA_START_FROM_TOOLBOX, true);
        plugin.onCreate(state);
        plugin.onResume();
        // Idling runs the work posted during onCreate and onResume, such as preparing the player,
        // before the caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
        return plugin;
    }

    private static void snapshot(Activity activity, String name) throws IOException {
        shadowOf(Looper.getMainLooper()).idle();
        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and a zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The target directory must already exist, or FileOutputStream fails.
        File out = new File("target", name);
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Wrote " + out.getAbsolutePath());
    }
}
