package com.tellatra.musicbox;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MusicboxActivityTest {

    @Before
    public void knowMediaLength() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    private static ActivityController<MusicboxActivity> launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<MusicboxActivity> controller = Robolectric.buildActivity(MusicboxActivity.class, launcher).setup();
        idle();
        return controller;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The title bar and the body, the two children of the container set on the window. */
    private static ViewGroup part(Activity window, int index) {
        ViewGroup content = window.findViewById(android.R.id.content);
        return (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(index);
    }

    private static int drawableId(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    @Test
    public void launcherOpensTitleBarAndBodyFromOwnDrawables() {
        MusicboxActivity activity = launch().get();
        ViewGroup titleBar = part(activity, 0);
        ViewGroup body = part(activity, 1);

        assertEquals("MusicBox", ((TextView) titleBar.getChildAt(3)).getText().toString());
        assertEquals(R.drawable.titlebar_back, drawableId(titleBar.findViewById(BaseActivity.ID_4_BTN_BACK).getBackground()));
        assertEquals(R.drawable.titlebar_share, drawableId(titleBar.findViewById(BaseActivity.ID_4_BTN_SHARE).getBackground()));
        assertEquals(R.drawable.titlebar_feedback, drawableId(titleBar.findViewById(BaseActivity.ID_4_BTN_FEEDBACK).getBackground()));
        assertEquals(R.drawable.titlebar_help, drawableId(titleBar.findViewById(BaseActivity.ID_4_BTN_HELP).getBackground()));
        assertEquals(R.drawable.bg2, drawableId(((ImageView) body.getChildAt(0)).getDrawable()));
        assertEquals(R.drawable.bg1, drawableId(((ImageView) body.getChildAt(1)).getDrawable()));
        assertEquals(R.drawable.play, drawableId(((ImageView) body.findViewById(MusicboxActivity.ID_PLAY)).getDrawable()));
        assertEquals("Canon", ((TextView) body.getChildAt(3)).getText().toString().trim());
    }
}
