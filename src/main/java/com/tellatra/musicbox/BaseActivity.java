/*
 * Builds a plugin screen shell: a vertical container with a title bar (back, share, feedback and
 * help controls) above a body supplied by the subclass, plus the lifecycle plumbing around it. It
 * runs in one of two modes, chosen by mStartFromToolbox. In standalone mode the activity is its
 * own host and loads images from packaged resources. In hosted mode another activity, given
 * through setActivity, owns the window, and images are decoded from files under the app's files
 * directory. Subclasses supply the body view, a string array of at least six entries and the
 * plugin folder name, and they receive create, resume and pause hooks.
 */
package com.tellatra.musicbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * 插件基类，完成一些公共初始化
 */
public abstract class BaseActivity extends Activity {
    
    /**
     * Activity that owns the window, the views and the intents. It is set to this in standalone
     * mode, or through setActivity before onCreate when hosted.
     */
    protected Activity mHostActivity;
    /**
     * Root vertical layout. It is created lazily by getContentView and reused if already set.
     */
    protected LinearLayout mContainer;
    /**
     * True when the default locale language is "zh". It is set in onCreate before the content view
     * is built, so subclasses can read it when choosing strings.
     */
    protected boolean mIsLangChinese;
    /**
     * Set only from the saved-instance bundle in onCreate. When true, the Activity superclass
     * lifecycle calls are skipped and all UI work goes through mHostActivity.
     */
    protected boolean mStartFromToolbox = false;
    
    static final int SCREEN_BACKGROUND = 0xff292929;
    static final int TITLEBAR_BACKGROUND = 0xff1e1e1e;
    static final int TITLEBAR_TEXT_COLOR = 0xff0099ff;
    static final int TITLEBAR_LINE_SEPARTOR_COLOR = 0xff6b6b6b;
    /**
     * Passed to TextView.setTextSize, which takes scaled pixels.
     */
    static final int TITLEBAR_TEXT_SIZE = 24;
    /**
     * Separator width in raw pixels; unlike the other title bar sizes, it does not scale with the
     * screen.
     */
    static final int TITLEBAR_LINE_SEPARTOR_WIDTH = 3;
    static final int TITLEBAR_ITEM_MARGIN = 10;
    
    /**
     * View ids for title bar children, matched in mTitleBarOnClickListener. ID_BTN_HELP has no
     * case there; help is handled through ID_BTN_HELP_BT.
     */
    static final int ID_BTN_BACK = 0x1001;
    static final int ID_BTN_SHARE = 0x1002;
    static final int ID_BTN_FEEDBACK = 0x1003;
    static final int ID_BTN_HELP = 0x1004;
    static final int ID_BTN_HELP_BT = 0x1005;
    
    /**
     * In standalone mode, the part before the last dot is used as the drawable resource name. In
     * hosted mode, the full name is read from the plugin's drawable-xhdpi folder.
     */
    static final String TITLEBAR_IMG_BACK = "titlebar_back.png";
    static final String TITLEBAR_IMG_FEEDBACK = "titlebar_feedback.png";
    static final String TITLEBAR_IMG_SHARE = "titlebar_share.png";
    static final String TITLEBAR_IMG_HELP = "titlebar_help.png";
    
    /**
     * Bundle key read in onCreate to restore the hosted-mode flag.
     */
    static final String EXTRA_START_FROM_TOOLBOX = "KEY_START_FROM_OTHER_ACTIVITY";
    
    /**
     * Body view placed under the title bar. It is called from getContentView, after mHostActivity
     * is set.
     */
    public abstract View getLayoutBody();

    /**
     * Must return at least six entries: 0 title and app name, 1 help text, 2 app description, 3
     * share subject, 4 share text, 5 feedback URL.
     */
    public abstract String[] getStringArray();
    
    /**
     * Name of the plugin's folder under the host's files directory, used to build hosted-mode file
     * paths.
     */
    public abstract String getPluginApkname();
    
    /**
     * Plugin onCreate
     */
    public abstract void pluginOnCreate();
    
    /**
     * Plugin onResume
     */
    public abstract void pluginOnResume();
    
    /**
     * Plugin onPause
     */
    public abstract void pluginOnPause();
    
    /**
     * Standalone mode resolves the image as a packaged drawable by name through ResourceIdHelper.
     * The filename must contain a dot, since otherwise substring(0, -1) throws.
     */
    protected final Drawable decodeBitmap(Context context, boolean startFromToolbox, String filename) {
        if (!startFromToolbox) {
            String filenameWithoutExtension = filename.substring(0, filename.lastIndexOf("."));
            return context.getResources().getDrawable(ResourceIdHelper.getResourceId(context, "drawable", filenameWithoutExtension));
        } else {  // 从工具箱启动时从插件目录解码图片，并按屏幕密度重新设置目标密度，避免绘制时缩放失真
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(dm);
            int dpi = dm.densityDpi;
            
            String appFilesDir = context.getFilesDir().getAbsolutePath();
            // Reads the file at <files dir>/<plugin apk name>/res/drawable-xhdpi/<filename>.
            BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(),
                    BitmapFactory.decodeFile(appFilesDir + "/" + this.getPluginApkname() + "/res/drawable-xhdpi/" + filename));
            
            // Scales the bitmap's own density by the screen dpi relative to DENSITY_HIGH (240).
            // For example, a bitmap density of 320 on a 480 dpi screen gives 320 * 480 / 240 =
            // 640. Multiplying before dividing keeps integer precision.
            int targetDensity = bitmapDrawable.getBitmap().getDensity(); 
            targetDensity = targetDensity * dpi / DisplayMetrics.DENSITY_HIGH;
            bitmapDrawable.setTargetDensity(targetDensity);
            return bitmapDrawable;
        }
    }
    
    /**
     * Must be called before onCreate when hosted, because onCreate then uses mHostActivity without
     * assigning it.
     */
    public void setActivity(Activity act){
        mHostActivity = act;
    }
    
    /**
     * Adds the title bar first and the body second, so the vertical layout shows the title bar on
     * top. Both are built with mHostActivity as their context.
     */
    protected View getContentView() {
        if(mContainer==null)
            mContainer = new LinearLayout(mHostActivity);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mContainer.setLayoutParams(lp);
        mContainer.setBackgroundColor(SCREEN_BACKGROUND);
        mContainer.setOrientation(LinearLayout.VERTICAL);
        
        mContainer.addView(this.getLayoutTitleBar());
        mContainer.addView(this.getLayoutBody());
        
        return mContainer;
    };
    
    /**
     * Finishes the host, so in hosted mode this closes the host activity itself.
     */
    public final void onGoBack(){
        mHostActivity.finish();
    }
    
    /**
     * Opens string index 5 as a URI with ACTION_VIEW. startActivity throws if no installed app can
     * handle it.
     */
    public final void jumpFeedBack(){
        mHostActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(this.getStringArray()[5])));  
    }
    
    /**
     * Sends a plain-text share with the subject from index 3 and the body from index 4. No chooser
     * is wrapped around it.
     */
    public final void jumpShare(){
        Intent intent=new Intent(Intent.ACTION_SEND);  
        intent.setType("text/*");  
        intent.putExtra(Intent.EXTRA_SUBJECT, this.getStringArray()[3]);  
        intent.putExtra(Intent.EXTRA_TEXT, this.getStringArray()[4]);
        mHostActivity.startActivity(intent);  
    }
    
    /**
     * Broadcasts a help request carrying the title, help text, description and screen size in
     * pixels. It starts nothing itself and depends on a receiver registered for that action.
     */
    public final void jumpHelp() {
        int width;
        int height;
        // In hosted mode it measures the host's display, matching the rest of hosted mode, which
        // works through mHostActivity.
        if (mStartFromToolbox) {
            Display display = mHostActivity.getWindowManager().getDefaultDisplay();
            width = display.getWidth();
            height = display.getHeight();
        } else {
            Display display = getWindowManager().getDefaultDisplay();
            width = display.getWidth();
            height = display.getHeight();
        }
        Intent intent = new Intent();
        intent.setAction( "tooxbox.action.JUMP_HELP" );
        intent.putExtra( "helpText", this.getStringArray()[1] );
        intent.putExtra( "appName", this.getStringArray()[0] );
        intent.putExtra("appDescribe", this.getStringArray()[2]);
        intent.putExtra("width", width);
        intent.putExtra("height", height);
        mHostActivity.sendBroadcast(intent);
    }
    
    /**
     * Builds a RelativeLayout title bar whose sizes scale from a 450x800 reference: each size is n
     * * width / 450 or n * height / 800. On a 720x1280 display the bar is 65 * 1280 / 800 = 104 px
     * tall and the back icon is 50 * 720 / 450 = 80 px wide.
     */
    protected View getLayoutTitleBar() {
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

        RelativeLayout titleBar = new RelativeLayout(mHostActivity);
        titleBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 65 * height / 800));
        titleBar.setBackgroundColor(TITLEBAR_BACKGROUND);

        // 返回按钮
        ImageView btnBack = new ImageView(mHostActivity);
        btnBack.setId(ID_BTN_BACK);
        btnBack.setOnClickListener(mTitleBarOnClickListener);
        btnBack.setBackgroundDrawable(decodeBitmap(mHostActivity, mStartFromToolbox, TITLEBAR_IMG_BACK));
        RelativeLayout.LayoutParams lpBtnBack = new RelativeLayout.LayoutParams(50 * width / 450, 38 * height / 800);
        lpBtnBack.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        lpBtnBack.leftMargin = 12 * width / 450;
        btnBack.setLayoutParams(lpBtnBack);
        
        // 分隔符1
        ImageView titleBarLineSepartor1 = new ImageView(mHostActivity);
        titleBarLineSepartor1.setId(ID_BTN_HELP_BT);
        titleBarLineSepartor1.setBackgroundColor(TITLEBAR_LINE_SEPARTOR_COLOR);
        RelativeLayout.LayoutParams titleBarLineSepartor1Ly = new RelativeLayout.LayoutParams(new ViewGroup.LayoutParams(TITLEBAR_LINE_SEPARTOR_WIDTH, 45 * height / 800));
        titleBarLineSepartor1Ly.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
        titleBarLineSepartor1Ly.addRule(RelativeLayout.RIGHT_OF, ID_BTN_BACK);
        titleBarLineSepartor1Ly.leftMargin = 12 * width / 450;
        titleBarLineSepartor1Ly.rightMargin = 12 * width / 450;
        titleBarLineSepartor1.setLayoutParams(titleBarLineSepartor1Ly);

        // 标题
        TextView titleBarText = new TextView(mHostActivity);
        titleBarText.setTextColor(TITLEBAR_TEXT_COLOR);
        titleBarText.setText(this.getStringArray()[0]);
        titleBarText.setTextSize(TITLEBAR_TEXT_SIZE);
        RelativeLayout.LayoutParams lpTitleBarText = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpTitleBarText.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        lpTitleBarText.addRule(RelativeLayout.RIGHT_OF, ID_BTN_HELP_BT);
        titleBarText.setLayoutParams(lpTitleBarText);
        
        // 分隔符2
        ImageView titleBarLineSepartor2 = new ImageView(mHostActivity);
        titleBarLineSepartor2.setBackgroundColor(TITLEBAR_LINE_SEPARTOR_COLOR);
        titleBarLineSepartor2.setLayoutParams(new ViewGroup.LayoutParams(TITLEBAR_LINE_SEPARTOR_WIDTH, 45 * height / 800));
        
        // 帮助按钮
        ImageView btnHelp = new ImageView(mHostActivity);
        // The help icon is only drawn and has no click listener; help taps are handled by the
        // transparent helpBt at the right edge.
        btnHelp.setId(ID_BTN_HELP);
        btnHelp.setBackgroundDrawable(decodeBitmap(mHostActivity, mStartFromToolbox, TITLEBAR_IMG_HELP));
        LinearLayout.LayoutParams lpBtnHelp = new LinearLayout.LayoutParams(18 * width / 450, 26 * height / 800);
        lpBtnHelp.leftMargin = 12 * width / 450;
        lpBtnHelp.rightMargin = 12 * width / 450;
        btnHelp.setLayoutParams(lpBtnHelp);

        // 分享按钮
        ImageView btnShare = new ImageView(mHostActivity);
        btnShare.setId(ID_BTN_SHARE);
        btnShare.setBackgroundDrawable(decodeBitmap(mHostActivity, mStartFromToolbox, TITLEBAR_IMG_SHARE));
        LinearLayout.LayoutParams lpBtnShare = new LinearLayout.LayoutParams(26 * width / 450, 26 * height / 800);
        lpBtnShare.leftMargin = 12 * width / 450;
        lpBtnShare.rightMargin = 12 * width / 450;
        btnShare.setLayoutParams(lpBtnShare);
        btnShare.setOnClickListener(mTitleBarOnClickListener);
        
        // 反馈按钮
        ImageView btnFeedback = new ImageView(mHostActivity);
        btnFeedback.setId(ID_BTN_FEEDBACK);
        btnFeedback.setBackgroundDrawable(decodeBitmap(mHostActivity, mStartFromToolbox, TITLEBAR_IMG_FEEDBACK));
        LinearLayout.LayoutParams lpBtnFeedback = new LinearLayout.LayoutParams(26 * width / 450, 26 * height / 800);
        lpBtnFeedback.leftMargin = 12 * width / 450;
        lpBtnFeedback.rightMargin = 12 * width / 450;
        btnFeedback.setLayoutParams(lpBtnFeedback);
        btnFeedback.setOnClickListener(mTitleBarOnClickListener);
        
        // 帮助Button
        Button helpBt = new Button(mHostActivity);
        // With its background fully transparent, the button is an invisible hit area, 45 by 55
        // reference units, at the right edge. It is added to the title bar first, so the later
        // children draw above it.
        helpBt.setId(ID_BTN_HELP_BT);
        helpBt.getBackground().setAlpha(0);
        RelativeLayout.LayoutParams helpBtLp = new RelativeLayout.LayoutParams(45 * width / 450, 55 * height / 800);
        helpBtLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        helpBtLp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        helpBt.setLayoutParams(helpBtLp);
        helpBt.setOnClickListener(mTitleBarOnClickListener);
        
        // 包含帮助、分享、反馈、分隔符的容器
        LinearLayout.LayoutParams lpBtnContainer = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        LinearLayout btnContainer = new LinearLayout(mHostActivity);
        btnContainer.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        btnContainer.setLayoutParams(lpBtnContainer);
        btnContainer.setOrientation(LinearLayout.HORIZONTAL);
        btnContainer.addView(titleBarLineSepartor2);
        btnContainer.addView(btnShare);
        btnContainer.addView(btnFeedback);
        btnContainer.addView(btnHelp);
        
        titleBar.addView(helpBt);
        titleBar.addView(btnBack);
        titleBar.addView(titleBarLineSepartor1);
        titleBar.addView(titleBarText);
        titleBar.addView(btnContainer);
        
        return titleBar;
    }
    
    /**
     * Routes title bar taps by view id; any id without a case is ignored.
     */
    private View.OnClickListener mTitleBarOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()){
                case ID_BTN_BACK:
                    onGoBack();
                    break;
                case ID_BTN_SHARE:
                    jumpShare();
                    break;
                case ID_BTN_FEEDBACK:
                    jumpFeedBack();
                    break;
                case ID_BTN_HELP_BT:
                    jumpHelp();
                    break;
            }
        }
    };
    
    /**
     * Order matters. The hosted flag and the language are set first because both are read while
     * the content view is built. In standalone mode, super.onCreate runs before setContentView, as
     * Activity requires. pluginOnCreate runs last, so subclasses see the finished views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without a saved bundle, the flag keeps its default of false, which means standalone
        // mode.
        if (savedInstanceState != null) {
            mStartFromToolbox = savedInstanceState.getBoolean(EXTRA_START_FROM_TOOLBOX, false);
        }
        
        mIsLangChinese = Locale.getDefault().getLanguage().equals("zh");
        
        if(!mStartFromToolbox) {
            mHostActivity = this;
            super.onCreate(savedInstanceState);
        }

        mHostActivity.setContentView(getContentView());
        
        this.pluginOnCreate();
    }
    
    /**
     * Runs the plugin hook before the superclass call, which is made only in standalone mode.
     */
    @Override
    public void onResume() {
        this.pluginOnResume();
        
        if (!mStartFromToolbox) {
            super.onResume();
        }
    }
    
    /**
     * Same order as onResume; the superclass call is skipped when hosted.
     */
    @Override
    public void onPause() {
        this.pluginOnPause();
        
        if (!mStartFromToolbox) {
            super.onPause();
        }
    }
    
}
