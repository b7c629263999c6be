/*
 * About page: a banner scaled to the full screen width, a pager of other-app icons and names with
 * dot indicators, the app version, and tap targets for privacy, rating, feedback and back.
 * onCreate only calls initViews, which builds the whole screen. Each action is wired to both an
 * icon and its text label with identical handlers. The rate action picks a store link by whether a
 * system property is empty. GuidePageChangeListener keeps the dots in step with the pager, and the
 * lifecycle methods report page views to AnalysisUtil.
 */
package com.melrolia.safebox.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrolia.safebox.AppInfoCollection.AppInfoConst;
import com.melrolia.safebox.R;
import com.melrolia.safebox.analysis.AnalysisUtil;
import com.melrolia.safebox.fragment.ViewPagerAdapter;

import java.lang.reflect.Method;

public class EvenwellAboutActivity extends BaseActivity {
    private int[] mOtherApp;
    private String[] mTextOtherApp;
    private ViewPager mViewPager;
    private PagerAdapter mAdapter;
    private ImageView[] mPoints;
    private String mAppVer;
    /**
     * Store links for the rate action; getGMSProp decides which one opens.
     */
    private static final String TAIWAN_URL = "https://play.google.com/store/apps/details?id=com.melrolia.safebox";
    private static final String MAINLAND_URL = "http://shouji.baidu.com/soft/item?docid=6635897";
    private static final String SUGGESTION_MAILBOX_URL = "mailto:support@vendor.example";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passes null as the Configuration; the initViews body shown here does not read it.
        initViews(savedInstanceState, null);

    }

    @Override
    protected void initViews(Bundle savedInstanceState, Configuration newConfig) {
        setContentView(R.layout.about_page);

        ImageView banner = (ImageView)findViewById(R.id.banner);
        Drawable bannerDrawable = this.getResources().getDrawable(R.drawable.app_market_note_banner_safebox);
        // Scales the banner to the screen width while keeping its aspect ratio. For example, a
        // 1080 px wide screen and a 540x200 drawable give a rate of 2.0 and a height of 400.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float screenWidth = metrics.widthPixels;
        float rate = screenWidth / bannerDrawable.getIntrinsicWidth();
        int displayHeight = (int)(bannerDrawable.getIntrinsicHeight() * rate);
        // Only minimum sizes are set, so the view is at least this large, but layout can still
        // make it bigger.
        banner.setMinimumHeight(displayHeight);
        banner.setMinimumWidth((int)screenWidth);
        banner.setImageDrawable(bannerDrawable);

        // Initial image and text for viewpager
        mOtherApp = new int[] {
                R.drawable.about_page_otherappicon_filemamger, R.drawable.about_page_otherappicon_note

        };

        // The names come from resources, so their count can differ from the two icons above; both
        // arrays go to ViewPagerAdapter together.
        mTextOtherApp = getResources().getStringArray(R.array.about_app_name);

        LinearLayout mLinearLayout = (LinearLayout)findViewById(R.id.points);
        // One dot fewer than the icon count; with the two icons above, a single dot is created.
        mPoints = new ImageView[mOtherApp.length - 1];

        // Initial the page indicators
        if (mTextOtherApp.length > 2) {
            // Dots are visible only when there are more than two names. Otherwise they are
            // INVISIBLE and still take up layout space.
            mLinearLayout.setVisibility(View.VISIBLE);
        } else {
            mLinearLayout.setVisibility(View.INVISIBLE);
        }
        // 20x20 with side margins of 7; LayoutParams and setMargins take raw pixels, not dp.
        LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(20, 20);
        mParams.setMargins(7, 0, 7, 0);

        for (int i = 0; i < mPoints.length; i++) {
            ImageView indicator = new ImageView(this);
            indicator.setLayoutParams(mParams);
            // The first dot starts focused to match the pager's initial page 0.
            if (i == 0) {
                indicator.setBackgroundResource(R.drawable.page_indicator_focused);
            } else {
                indicator.setBackgroundResource(R.drawable.page_indicator);
            }
            mPoints[i] = indicator;
            mLinearLayout.addView(mPoints[i]);
        }

        // Initial viewpager
        mViewPager = (ViewPager)findViewById(R.id.viewpager);
        mAdapter = new ViewPagerAdapter(this, mOtherApp, mTextOtherApp);
        mViewPager.setAdapter(mAdapter);
        // GuidePageChangeListener moves the focused dot when a page is selected.
        mViewPager.setOnPageChangeListener(new GuidePageChangeListener());

        try {
            // If the package lookup fails, mAppVer stays null and the version view shows empty
            // text.
            mAppVer = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        TextView appVersionNumber = (TextView)findViewById(R.id.version_number);
        appVersionNumber.setText(mAppVer);
        
        ImageView showPrivacy = (ImageView) findViewById(R.id.imageView_privacy);
        showPrivacy.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                // The icon and the label both open the same privacy page.
                Intent toPrivacyPage = new Intent(EvenwellAboutActivity.this , PrivacyPageActivity.class);
                startActivity2(toPrivacyPage);
            }
        });
        TextView showPrivacybyText = (TextView) findViewById(R.id.textView_privacy);
        showPrivacybyText.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                Intent toPrivacyPage = new Intent(EvenwellAboutActivity.this , PrivacyPageActivity.class);
                startActivity2(toPrivacyPage);
            }
        });
        
        ImageView showRate = (ImageView) findViewById(R.id.imageView_rate);
        showRate.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                // An empty property, which a reflection failure also produces, opens MAINLAND_URL;
                // any other value opens TAIWAN_URL.
                if("".equals(getGMSProp())){
                    String url = MAINLAND_URL;
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                }else{
                    String url = TAIWAN_URL;
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                }
             }
        });
        TextView showRatebyText = (TextView) findViewById(R.id.textView_rate);
        showRatebyText.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                // Same choice as the rate icon's handler.
                if("".equals(getGMSProp())){
                    String url = MAINLAND_URL;
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                }else{
                    String url = TAIWAN_URL;
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                }
           }
        });
        
        ImageView showFeedback = (ImageView) findViewById(R.id.imageView_feedback);
        showFeedback.setOnClickListener(new View.OnClickListener(){
              public void onClick(View v){
                    // ACTION_SENDTO with a mailto URI opens an email app addressed to the
                    // suggestion mailbox. With no app able to handle it, the tap does nothing.
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SENDTO);
                    intent.setData(Uri.parse(SUGGESTION_MAILBOX_URL));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
               }
        });
        TextView showFeedbackText = (TextView) findViewById(R.id.textView_feedback);
        showFeedbackText.setOnClickListener(new View.OnClickListener(){
              // Same mailto intent as the feedback icon; if no app can handle it, the exception is
              // only logged.
              public void onClick(View v){
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SENDTO);
                    intent.setData(Uri.parse(SUGGESTION_MAILBOX_URL));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
               }
        });
        
        ImageView backToSetting = (ImageView) findViewById(R.id.back_icon);
        backToSetting.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
               // The back icon and back label behave like the system back key.
               onBackPressed();
            }
        });
        
        TextView backToSettingText = (TextView) findViewById(R.id.back_text);
        backToSettingText.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                onBackPressed();
            }
        });
    }

    /**
     * Reads the property through reflection on SystemProperties.get(String). Every exception is
     * swallowed and leaves the empty default, so a failure looks the same as an unset property.
     */
    private static String getGMSProp() {
        Class<?> SystemPropertiesClass = null;
        String GMSProp = "";
        try {
            SystemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method method = SystemPropertiesClass.getDeclaredMethod("get", String.class);
            GMSProp = (String)method.invoke(SystemPropertiesClass, "ro.com.google.gmsversion");
        } catch (Exception e) {
        }
        return GMSProp;
    }

    /**
     * Only onPageSelected does any work; the scroll callbacks are empty.
     */
    class GuidePageChangeListener implements ViewPager.OnPageChangeListener {

        // This method will be invoked when the current page is scrolled
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        // This method will be invoked when a new page becomes selected
        @Override
        public void onPageSelected(int position) {
            // Set the current page indicator as focused
            if (position != mPoints.length) {
                // Runs only when position differs from mPoints.length. It sets the selected dot to
                // focused and every other dot to unfocused; a position with no dot leaves all dots
                // as they were.
                for (int i = 0; i < mPoints.length; i++) {
                    mPoints[position].setBackgroundResource(R.drawable.page_indicator_focused);
                    if (position != i) {
                        mPoints[i].setBackgroundResource(R.drawable.page_indicator);
                    }
                }
            }

        }

        // This method will be invoked when the scroll state is changed
        @Override
        public void onPageScrollStateChanged(int state) {

        }

    };

    @Override
    protected void onPause() {
        super.onPause();
        // Each pause is reported under a literal page name and under the AppInfoConst constant.
        AnalysisUtil.onPause(this, "evenwell_about_view");
        AnalysisUtil.onPause(this, AppInfoConst.PAGE_EVENWELL_ABOUT_VIEW);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalysisUtil.onResume(this, "evenwell_about_view");
        AnalysisUtil.onResume(this, AppInfoConst.PAGE_EVENWELL_ABOUT_VIEW);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Starts the AnalysisUtil session that onStop ends.
        AnalysisUtil.onStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        AnalysisUtil.onStop(this);
    }
}
