/*
 * Pages a row of other-app tiles in a ViewPager, each built from an image resource and a label at
 * the same index. A tile whose label matches, ignoring case, the file manager or note name string
 * opens a store page through an ACTION_VIEW intent. Whether getGMSProp returns an empty value
 * decides which of two links a tile opens and which "go to" text it shows. Each page takes half
 * the pager width.
 */
package com.melrolia.safebox.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrolia.safebox.R;

import java.lang.reflect.Method;

public class ViewPagerAdapter extends PagerAdapter{
	private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Image resource ids; its length sets the page count, so mTextOtherApp needs at least as many
     * entries.
     */
    private int[] mOtherApp;
    private String[] mTextOtherApp;
    private String mAppFileManagerName;
    private String mAppNoteName;
    
    private static final String FILEMANAGER_MAINLAND_URL = "http://shouji.baidu.com/software/item?docid=6897391";
    private static final String FILEMANAGER_TAIWAN_URL = "https://play.google.com/store/apps/details?id=com.melrolia.filemanager";
    private static final String NOTE_MAINLAND_URL = "http://shouji.baidu.com/software/item?docid=6890615";
    private static final String NOTE_TAIWAN_URL = "https://play.google.com/store/apps/details?id=com.melrolia.note";
    
    public ViewPagerAdapter(Context context, int[] other_app, String[] text_other_app) {
        mContext = context;
        mOtherApp = other_app;
        mTextOtherApp = text_other_app;
        // These names are read once here and compared with each page's label in instantiateItem.
        mAppFileManagerName = mContext.getResources().getString(R.string.about_filemanager);
        mAppNoteName = mContext.getResources().getString(R.string.about_note);
    }
 
    @Override
    public int getCount() {
         return mOtherApp.length;
    }
 
    @Override
    public boolean isViewFromObject(View v, Object obj) {
          // The page root is cast to RelativeLayout here and in destroyItem, so viewpager_item
          // must have a RelativeLayout root or a ClassCastException follows.
          return v == ((RelativeLayout) obj);
    }
 
    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
 
         mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         View itemView = mInflater.inflate(R.layout.viewpager_item, container,false);
          
         ImageView img_other_app = (ImageView) itemView.findViewById(R.id.other_app);
         img_other_app.setImageResource(mOtherApp[position]);
         img_other_app.setClickable(true);

         // Only these two labels get a click listener; any other tile is clickable but does
         // nothing.
         if (mTextOtherApp[position].equalsIgnoreCase(mAppFileManagerName)) {
        	 img_other_app.setOnClickListener(new View.OnClickListener(){
                 @Override
                 public void onClick(View v){
                     String url;
                     // The property is read at click time, not when the page was built; an empty
                     // value picks the MAINLAND link and any other value the TAIWAN link.
                     if ("".equals(getGMSProp())) {
                    	 url = FILEMANAGER_MAINLAND_URL;
                     } else {
                    	 url = FILEMANAGER_TAIWAN_URL;
                     } 
                     Intent i = new Intent(Intent.ACTION_VIEW);
                     i.setData(Uri.parse(url));
                     mContext.startActivity(i);
                 }
            }); 
         } else if (mTextOtherApp[position].equalsIgnoreCase(mAppNoteName)) {
        	 img_other_app.setOnClickListener(new View.OnClickListener(){
                 @Override
                 public void onClick(View v){
                     String url;
                     if ("".equals(getGMSProp())) {
                    	 url = NOTE_MAINLAND_URL;
                     } else {
                    	 url = NOTE_TAIWAN_URL;
                     }
                     Intent i = new Intent(Intent.ACTION_VIEW);
                     i.setData(Uri.parse(url));
                     mContext.startActivity(i);
                 }
            });  
         }

         TextView txt_other_app = (TextView) itemView.findViewById(R.id.other_app_name);
         txt_other_app.setText(mTextOtherApp[position]);

         TextView txt_other_app_goto = (TextView) itemView.findViewById(R.id.text_about_page_goto);
         // Uses the same empty-or-not test as the click handlers, so this text agrees with the
         // link a click opens.
         if ("".equals(getGMSProp())) {
        	 txt_other_app_goto.setText(R.string.about_baidu);
         } else {
        	 txt_other_app_goto.setText(R.string.about_google_play);
         }
         
        ((ViewPager) container).addView(itemView);
        return itemView;
    }
    
    @Override  
    public float getPageWidth(int position) {  
        // Half width lets two pages show at once.
        return(0.5f); 
    }  
 
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
         ((ViewPager) container).removeView((RelativeLayout) object);
    }
    
    /**
     * Calls the static get(String) of android.os.SystemProperties through reflection, so the class
     * object passed as receiver is ignored. Any failure leaves the result empty, so a failed
     * lookup takes the same branch as an empty property.
     */
    private static String getGMSProp() {  
         String GMSProp = "";  
         try { 
              Class<?> SystemPropertiesClass = Class.forName("android.os.SystemProperties");  
              Method method = SystemPropertiesClass.getDeclaredMethod("get", new Class<?>[] {String.class}); 
              GMSProp = (String)method.invoke(SystemPropertiesClass, new Object[] {"ro.com.google.gmsversion"});  
          }catch (Exception e) {  
          }  
          return GMSProp;  
    }
}
