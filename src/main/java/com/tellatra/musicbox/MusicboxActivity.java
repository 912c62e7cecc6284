/*
 * Provides the music box screen body and its playback on top of the title bar shell: a white page
 * with two stacked disc images, a play/pause toggle and a song label. A MediaPlayer is created and
 * prepared from the bundled music file on each resume and released on each pause. mPrepared gates
 * the toggle, so taps before a successful prepare do nothing. Starting playback swaps the icon to
 * pause and spins the lower disc image, and pausing reverses both. Strings come from a Chinese or
 * an English table, chosen by the base class's language flag.
 */
package com.tellatra.musicbox;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class MusicboxActivity extends BaseActivity{
    /**
     * Ids used to anchor the play button below bg2 and to match the button in clickListener.
     */
    static final int ID_BG2 = 0x1001;
    static final int ID_PLAY = 0x1002;
    private MediaPlayer mPlayer;//播放音乐
    private boolean mPrepared;//播放器已准备好
    private ImageView PlayImg;//播放按钮
    private RelativeLayout layout;
    private ImageView bg1;
    private ImageView bg2;
    private TextView songName;
    
    /**
     * Folder name under the files directory, used for hosted-mode images and music.
     */
    private static String CURR_APK_NAME = "musicbox";
    /**
     * Six entries, in the order BaseActivity.getStringArray requires; MYSTRING_EN follows the same
     * order.
     */
    private static String[] MYSTRING_CN = { "八音盒", "打开软件点击下方开始按键，八音盒便会旋转播放悦耳铃声", 
        "精美又悦耳的八音盒充满情调，打开八音盒，聆听美妙音符享受休闲时光",
        "安卓应用分享","精美又悦耳的八音盒充满情调，打开八音盒，聆听美妙音符享受休闲时光！点击下载：http://cn.appsite.example/soft/detail/480?stype1=toolboxshare&stype2=plugin_musicbox",
        "http://cn.appsite.example/feedback?stype1=feedback_20&stype2=plugin_musicbox"};
    private static String[] MYSTRING_EN = { "MusicBox",
        "Just click the play button, the melody starts with a romantic picture rotating itself",
        "Plays beatiful melody to help you relax.",
        "APP Share",
        "Plays beatiful melody to help you relax. Download:http://en.appsite.example/soft/detail/151?stype1=toolboxshare&stype2=plugin_musicbox",
        "http://en.appsite.example/feedback?stype1=feedback_20&stype2=plugin_musicbox"};
    
    
    /**
     * Holds the last table returned by getStringArray and is reassigned on every call.
     */
    private String[] STRING = new String[]{};
    
    @Override
    public String[] getStringArray() {
        // Reads mIsLangChinese, so the result follows the locale checked in onCreate. Before that
        // the flag is false and English is returned.
        if (mIsLangChinese) {
            STRING = MYSTRING_CN;
        } else {
            STRING = MYSTRING_EN;
        }
        return STRING;
    }

    @Override
    public String getPluginApkname() {
        return CURR_APK_NAME;
    }

    /**
     * Sizes scale from a 450x800 reference, as in the title bar. The discs use width for both
     * sides so they stay square. On a 720x1280 display, bg2 is 300 * 720 / 450 = 480 px square,
     * with a top margin of 168 * 1280 / 800 = 268 px.
     */
    @Override
    public View getLayoutBody() {
        int width;
        int height;
        if (mStartFromToolbox) {
            Display display = mHostActivity.getWindowManager().getDefaultDisplay();
            width = display.getWidth();
            height = display.getHeight();
        } else {
            Display display = getWindowManager().getDefaultDisplay();
            width = display.getWidth();
            height = display.getHeight();
        }

        layout=new RelativeLayout(mHostActivity);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layout.setBackgroundColor(Color.WHITE);
        
        bg2=new ImageView(mHostActivity);
        bg2.setId(ID_BG2);
        bg2.setImageDrawable(decodeBitmap(mHostActivity, mStartFromToolbox, "bg2.png"));
        bg2.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        RelativeLayout.LayoutParams bg2Lp = new RelativeLayout.LayoutParams(300 * width / 450, 300 * width / 450);
        bg2Lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        bg2Lp.topMargin = 168 * height / 800;
        layout.addView(bg2, bg2Lp);
        
        // bg1 is larger and is added after bg2, so it draws on top of it.
        bg1=new ImageView(mHostActivity);
        bg1.setImageDrawable(decodeBitmap(mHostActivity, mStartFromToolbox, "bg1.png"));
        bg1.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        RelativeLayout.LayoutParams bg1Lp = new RelativeLayout.LayoutParams(355 * width / 450, 355 * width / 450);
        bg1Lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        bg1Lp.topMargin = 140 * height / 800;
        layout.addView(bg1, bg1Lp);
        
        PlayImg=new ImageView(mHostActivity);
        PlayImg.setId(ID_PLAY);
        PlayImg.setImageDrawable(decodeBitmap(mHostActivity, mStartFromToolbox, "play.png"));
        PlayImg.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        PlayImg.setOnClickListener(clickListener);
        RelativeLayout.LayoutParams PlayImgLp = new RelativeLayout.LayoutParams(80 * width / 450, 80 * width / 450);
        PlayImgLp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        PlayImgLp.addRule(RelativeLayout.BELOW, ID_BG2);
        // Exact-size checks give 320x480 and 240x320 displays a smaller gap. For example, 320x480
        // gives 70 * 480 / 800 = 42 px, while 720x1280 gets 100 * 1280 / 800 = 160 px.
        if (width == 320 && height == 480) {
            PlayImgLp.topMargin = 70 * height / 800;
        } else if (width == 240 && height == 320) {
            PlayImgLp.topMargin = 50 * height / 800;
        } else {
            PlayImgLp.topMargin = 100 * height / 800;
        }
        layout.addView(PlayImg, PlayImgLp);
        
        songName=new TextView(mHostActivity);
        songName.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        songName.setText("Canon ");
        songName.setTextSize(30);
        songName.setTextColor(Color.rgb(40, 192, 205));
        songName.getPaint().setFakeBoldText(true);
        RelativeLayout.LayoutParams songNameLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        songNameLp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        // Has no vertical anchor rule, so the label sits 38 reference units below the body's top,
        // above the discs.
        songNameLp.topMargin = 38 * height / 800;
        layout.addView(songName, songNameLp);

        return layout;
    }

    @Override
    public void pluginOnCreate() {
    }

    /**
     * Builds a fresh looping player on each resume, because pluginOnPause releases the previous
     * one. mPrepared stays false until prepare succeeds.
     */
    @Override
    public void pluginOnResume() {
        String soundFilePathPrefix = mHostActivity.getFilesDir().getAbsolutePath() + "/" + this.getPluginApkname() + "/res/raw/";
        mPlayer=new MediaPlayer();
        mPlayer.setLooping(true);
        mPrepared = false;
        
        try {
            // Hosted mode reads <files dir>/musicbox/res/raw/music.mp3 through a file descriptor.
            // The stream is closed in finally, even if setDataSource throws.
            if( mStartFromToolbox ){
                String mp3FilePath = soundFilePathPrefix + "music.mp3";
                FileInputStream mp3Stream = new FileInputStream(new File(mp3FilePath));
                try {
                    mPlayer.setDataSource(mp3Stream.getFD());
                } finally {
                    mp3Stream.close();
                }
            }else{
                // Standalone mode builds an android.resource URI from the package name and the raw
                // "music" id found through ResourceIdHelper.
                Uri uri = Uri.parse("android.resource://" +mHostActivity.getPackageName()+ "/" + ResourceIdHelper.getResourceId(mHostActivity, "raw", "music"));
                mPlayer.setDataSource(mHostActivity, uri);
            }
            // Any of the caught failures is only logged, leaving the player unprepared and the play
            // button without effect. Prepared here, before any tap can start it.
            mPlayer.prepare();
            mPrepared = true;
        } catch (IllegalArgumentException e1) {
            e1.printStackTrace();
            Log.e("e1", e1.toString());
        } catch (IllegalStateException e2) {
            e2.printStackTrace();
            Log.e("e2", e2.toString());
        } catch (IOException e3) {
            e3.printStackTrace();
            Log.e("e3", e3.toString());
        }
    }
    
    /**
     * Stops playback and resets the icon only when playing. The player is always released and the
     * spin cleared, so each resume starts with a new player and a still disc.
     */
    @Override
    public void pluginOnPause() {
        if (mPlayer.isPlaying()) {
            mPlayer.stop();
            PlayImg.setImageDrawable(decodeBitmap(mHostActivity, mStartFromToolbox, "play.png"));
        }
        mPlayer.release();
        clearRotateAnimation();
    }
    
    View.OnClickListener clickListener=new View.OnClickListener() {
        @SuppressLint("NewApi")
        @Override
        public void onClick(View v) {
            // Acts only for the play view and a prepared player; any other tap is ignored. Each
            // tap flips between playing and paused.
            if (v.getId()==ID_PLAY && mPrepared) {
                if(!mPlayer.isPlaying()){
                    PlayImg.setImageDrawable(decodeBitmap(mHostActivity, mStartFromToolbox, "pause.png"));
                    mPlayer.start();
                    startRotateAnimation();
                }
                else
                {
                    PlayImg.setImageDrawable(decodeBitmap(mHostActivity, mStartFromToolbox, "play.png"));
                    // pause keeps the playback position, so the next start resumes from there,
                    // while the disc spin restarts from 0 degrees.
                    mPlayer.pause();
                    clearRotateAnimation();
                }
            }
        }
    };
    
    /** 旋转动画 */
    private Animation rotateAnimation;
    
    /**
     * Spins bg2 about its centre once every 10 seconds, forever. The linear interpolator keeps the
     * speed constant, and each call creates a new animation starting at 0 degrees.
     */
    private void startRotateAnimation() {
        rotateAnimation = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(10000);            
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        bg2.setAnimation(rotateAnimation);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        if (rotateAnimation != null) {
            bg2.startAnimation(rotateAnimation); 
        }
    }
    
    /**
     * Removes the spin, leaving bg2 in its unrotated position.
     */
    private void clearRotateAnimation() {
        bg2.clearAnimation();
    }
}
