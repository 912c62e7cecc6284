/*
 * Drives MusicboxActivity under Robolectric in two ways: opened with a launcher intent through an
 * ActivityController, and built by hand inside a bare host Activity through MusicboxStart, the way
 * the toolbox shows it. The tests find views by their position under the content view, read the
 * activity's private player by reflection, and identify drawables by the resource id they were
 * created from. The @Before provider gives the shadow player a known length. After clicks and
 * lifecycle steps, the main looper is idled so that posted work runs before the asserts.
 */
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
        // Every data source reports a 60000 ms length and no preparation delay, so the shadow
        // player can reach PREPARED, and positions such as 2000 ms after two idle seconds stay
        // within the track.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    private static ActivityController<MusicboxActivity> launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() runs create, start, resume and makes the window visible, so views are laid out
        // and the player has been asked to prepare before the looper is idled.
        ActivityController<MusicboxActivity> controller = Robolectric.buildActivity(MusicboxActivity.class, launcher).setup();
        idle();
        return controller;
    }

    private static void idle() {
        // In Robolectric's paused looper mode, idle() runs only tasks that are due now without
        // moving the clock; idleFor is used where time must pass.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The title bar (0) and the body (1) under the window's content. ID_PLAY and ID_BG2 share their
     * values with title bar ids, so body views are looked up within the body.
     */
    private static ViewGroup part(Activity window, int index) {
        // The content view's single child is the root layout; if the layout gains or reorders
        // children, the index and the casts here stop matching.
        ViewGroup content = window.findViewById(android.R.id.content);
        return (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(index);
    }

    private static int drawableId(Drawable drawable) {
        // Only drawables built from a resource id carry one; images loaded from files, as in the
        // plugin test, are checked by their bitmap path instead.
        return shadowOf(drawable).getCreatedFromResId();
    }

    private static MediaPlayer player(MusicboxActivity activity) {
        // The field is read by name, so renaming it fails at runtime, not at compile time; it is
        // read again on each call because resume replaces the player.
        return ReflectionHelpers.getField(activity, "mPlayer");
    }

    private static Intent started(Activity window) {
        // Each call takes the oldest recorded started intent off the queue, so a second call in
        // the same test sees the next one, or null.
        return shadowOf(window).getNextStartedActivity();
    }

    @Test
    public void launcherOpensTitleBarAndBodyFromOwnDrawables() {
        MusicboxActivity activity = launch().get();
        ViewGroup titleBar = part(activity, 0);
        ViewGroup body = part(activity, 1);

        // Child 3 of the title bar is the title label.
        assertEquals("MusicBox", ((TextView) titleBar.getChildAt(3)).getText().toString());
        assertEquals(R.drawable.titlebar_back, drawableId(titleBar.findViewById(BaseActivity.ID_BTN_BACK).getBackground()));
        assertEquals(R.drawable.titlebar_share, drawableId(titleBar.findViewById(BaseActivity.ID_BTN_SHARE).getBackground()));
        assertEquals(R.drawable.titlebar_feedback, drawableId(titleBar.findViewById(BaseActivity.ID_BTN_FEEDBACK).getBackground()));
        assertEquals(R.drawable.titlebar_help, drawableId(titleBar.findViewById(BaseActivity.ID_BTN_HELP).getBackground()));
        // bg2 sits at child 0, drawn beneath bg1 at child 1.
        assertEquals(R.drawable.bg2, drawableId(((ImageView) body.getChildAt(0)).getDrawable()));
        assertEquals(R.drawable.bg1, drawableId(((ImageView) body.getChildAt(1)).getDrawable()));
        assertEquals(R.drawable.play, drawableId(((ImageView) body.findViewById(MusicboxActivity.ID_PLAY)).getDrawable()));
        assertEquals("Canon", ((TextView) body.getChildAt(3)).getText().toString().trim());
    }

    @Test
    public void playTapsPlayTurnAndPauseWherePlaying() {
        MusicboxActivity activity = launch().get();
        ViewGroup body = part(activity, 1);
        ImageView play = body.findViewById(MusicboxActivity.ID_PLAY);
        View disc = body.findViewById(MusicboxActivity.ID_BG2);

        play.performClick();
        // The first click must start looping playback, switch the icon to pause and start the disc
        // animation.
        assertTrue(player(activity).isLooping());
        assertTrue(player(activity).isPlaying());
        assertEquals(R.drawable.pause, drawableId(play.getDrawable()));
        assertNotNull(disc.getAnimation());

        // Advancing the fake clock by two seconds also advances the shadow player's position,
        // which is why the position after pausing is at least 2000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        play.performClick();
        // The position is read right after the pause, before the clock moves again, to serve as
        // the baseline.
        int position = player(activity).getCurrentPosition();
        assertEquals(State.PAUSED, shadowOf(player(activity)).getState());
        assertEquals(R.drawable.play, drawableId(play.getDrawable()));
        assertNull(disc.getAnimation());
        assertTrue(position >= 2000);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two more seconds pass while paused, and an unchanged position shows that pause holds the
        // position instead of stopping or rewinding.
        assertEquals(position, player(activity).getCurrentPosition());
        play.performClick();
        assertTrue(player(activity).isPlaying());
        // Resuming continues from the held position instead of restarting at 0.
        assertTrue(player(activity).getCurrentPosition() >= position);
    }

    @Test
    public void leavingReleasesThePlayerAndComingBackPreparesANewOne() {
        ActivityController<MusicboxActivity> controller = launch();
        MusicboxActivity activity = controller.get();
        ImageView play = part(activity, 1).findViewById(MusicboxActivity.ID_PLAY);
        play.performClick();
        MediaPlayer left = player(activity);

        controller.pause();
        // Pausing the activity must release the player (END), reset the icon and stop the disc.
        assertEquals(State.END, shadowOf(left).getState());
        assertEquals(R.drawable.play, drawableId(play.getDrawable()));
        assertNull(part(activity, 1).findViewById(MusicboxActivity.ID_BG2).getAnimation());

        controller.resume();
        idle();
        MediaPlayer back = player(activity);
        // assertNotSame proves that resume builds a fresh player instead of reusing the released
        // one.
        assertNotSame(left, back);
        assertTrue(back.isLooping());
        assertEquals(State.PREPARED, shadowOf(back).getState());
        assertEquals("android.resource://com.tellatra.musicbox/" + R.raw.music,
                shadowOf(back).getSourceUri().toString());
    }

    @Test
    public void backFinishesTheWindowOwner() {
        MusicboxActivity activity = launch().get();
        part(activity, 0).findViewById(BaseActivity.ID_BTN_BACK).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareSendsSubjectAndText() {
        MusicboxActivity activity = launch().get();
        part(activity, 0).findViewById(BaseActivity.ID_BTN_SHARE).performClick();
        Intent share = started(activity);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/*", share.getType());
        assertEquals("APP Share", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // Only the opening of the share text is fixed; the rest may change.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Plays beatiful melody"));
    }

    @Test
    public void feedbackViewsTheFeedbackAddress() {
        MusicboxActivity activity = launch().get();
        part(activity, 0).findViewById(BaseActivity.ID_BTN_FEEDBACK).performClick();
        Intent feedback = started(activity);
        assertEquals(Intent.ACTION_VIEW, feedback.getAction());
        // Only the address prefix is checked; the query part is left free.
        assertTrue(feedback.getDataString().startsWith("http://en.appsite.example/feedback?"));
    }

    @Test
    public void tapOnHelpIconBroadcastsHelpWithScreenSize() {
        MusicboxActivity activity = launch().get();
        View help = part(activity, 0).findViewById(BaseActivity.ID_BTN_HELP);
        // The help icon has no click listener, so performClick would do nothing; it reacts to
        // touches, so real down and up events are sent through the decor view below.
        assertFalse(help.hasOnClickListeners());
        int[] at = new int[2];
        help.getLocationInWindow(at);
        // This is the centre of the icon in window coordinates: for example, at {0, 0} with a
        // width of 48 it gives x = 24.
        float x = at[0] + help.getWidth() / 2f;
        float y = at[1] + help.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View window = activity.getWindow().getDecorView();
        // The down and up events at the same point 50 ms apart form a tap and pass through normal
        // hit-testing from the decor view.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idling lets any posted work, such as the broadcast, run before the recorded broadcasts
        // are read.
        idle();

        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Exactly one broadcast is expected, so a tap that broadcasts twice fails here.
        assertEquals(1, sent.size());
        Intent intent = sent.get(0);
        Display display = activity.getWindowManager().getDefaultDisplay();
        assertEquals("tooxbox.action.JUMP_HELP", intent.getAction());
        assertEquals("MusicBox", intent.getStringExtra("appName"));
        assertTrue(intent.getStringExtra("helpText").startsWith("Just click the play button"));
        assertEquals("Plays beatiful melody to help you relax.", intent.getStringExtra("appDescribe"));
        assertEquals(display.getWidth(), intent.getIntExtra("width", 0));
        assertEquals(display.getHeight(), intent.getIntExtra("height", 0));
    }

    @Test
    public void chineseLocaleGetsChineseStrings() {
        Locale before = Locale.getDefault();
        // The default locale is set before launch so resources resolve to the Chinese values; the
        // finally block restores it so later tests in the same JVM keep their locale.
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        try {
            MusicboxActivity activity = launch().get();
            assertEquals("八音盒", ((TextView) part(activity, 0).getChildAt(3)).getText().toString());
            part(activity, 0).findViewById(BaseActivity.ID_BTN_SHARE).performClick();
            assertEquals("安卓应用分享", started(activity).getStringExtra(Intent.EXTRA_SUBJECT));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void toolboxShowsPluginInHostWindowWithItsFiles() throws Exception {
        // The host is a bare Activity, so whatever the title bar and body show here was put into
        // its window by the plugin.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        MusicboxStart.installPlugin(host.getFilesDir());
        MusicboxActivity plugin = MusicboxStart.startPlugin(host);

        assertEquals("MusicBox", ((TextView) part(host, 0).getChildAt(3)).getText().toString());
        ImageView play = part(host, 1).findViewById(MusicboxActivity.ID_PLAY);
        // The play icon must come from the file copied into the host's files directory, which the
        // bitmap shadow records as its creation path.
        assertEquals(new File(host.getFilesDir(), "musicbox/res/drawable-xhdpi/play.png").getPath(),
                shadowOf(((BitmapDrawable) play.getDrawable()).getBitmap()).getCreatedFromPath());
        // The plugin prepares its player from the copied music file during onCreate and onResume.
        assertEquals(State.PREPARED, shadowOf(player(plugin)).getState());
        play.performClick();
        assertTrue(player(plugin).isPlaying());

        part(host, 0).findViewById(BaseActivity.ID_BTN_BACK).performClick();
        // Back finishes the host, not the plugin, because the plugin shares the host's window.
        assertTrue(host.isFinishing());
        // No controller drives the plugin's lifecycle, so onPause is called by hand to check that
        // it releases the player.
        plugin.onPause();
        assertEquals(State.END, shadowOf(player(plugin)).getState());
    }

    @Test
    public void toolboxWithoutMusicFileOnlyLogs() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        MusicboxStart.installPlugin(host.getFilesDir());
        // The copied music file is deleted after install so that the plugin finds no music.
        new File(host.getFilesDir(), "musicbox/res/raw/music.mp3").delete();
        MusicboxActivity plugin = MusicboxStart.startPlugin(host);

        // The player stays IDLE because no data source was ever set, and the failure does not
        // throw.
        assertEquals(State.IDLE, shadowOf(player(plugin)).getState());
        // The failure is logged under tag "e3" with the missing file's name.
        assertTrue(ShadowLog.getLogsForTag("e3").get(0).msg.contains("music.mp3"));
        plugin.onPause();
        assertEquals(State.END, shadowOf(player(plugin)).getState());
    }

    @Test
    public void resourceLookUpFindsIdsAndStrings() {
        Activity context = launch().get();
        // Type and name are mapped to the generated R id, for both drawables and raw files.
        assertEquals(R.drawable.bg2, ResourceIdHelper.getResourceId(context, "drawable", "bg2"));
        assertEquals(R.raw.music, ResourceIdHelper.getResourceId(context, "raw", "music"));
        assertEquals("MusicBox", ResourceIdHelper.getCustomVarInStringResource(context, "app_name"));
    }

    @Test
    public void resourceLookUpGivesMinusOneAndNullForUnknownOrEmpty() {
        Activity context = launch().get();
        // An unknown name, an empty name or an unknown type all give -1, and an unknown string
        // name gives null.
        assertEquals(-1, ResourceIdHelper.getResourceId(context, "drawable", "nothing"));
        assertEquals(-1, ResourceIdHelper.getResourceId(context, "drawable", ""));
        assertEquals(-1, ResourceIdHelper.getResourceId(context, "nothing", "bg2"));
        assertNull(ResourceIdHelper.getCustomVarInStringResource(context, "nothing"));
    }
}
