/*
 * Static helpers for a UI built in code, plus small file, preference and launch utilities. card
 * and button create a view, add it to the given parent with a 12 or 8 dp top margin, and return it
 * so callers can fill or restyle it. file names timestamped files in an app-private records
 * folder, and event stores the latest status line in the settings preferences.
 */
package me.pocket.capture;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class Ui {
    /**
     * ARGB colours shared by the helpers; text picks MUTED or INK by size, and ACCENT fills
     * primary buttons.
     */
    static final int BG=0xfff3f6f6, ACCENT=0xff21695e, INK=0xff172b32, MUTED=0xff667b83, LINE=0xffdfe8e6;
    static final String[] ACTIONS={"录音／停止保存","文字记录","操作面板","返回上一页","回到桌面","打开通知栏","仅震动反馈"};

    /**
     * The radius is in dp and is converted with dp(), so corners look the same on any screen
     * density.
     */
    static GradientDrawable shape(Context c,int color,int radius){GradientDrawable d=new GradientDrawable();d.setColor(color);d.setCornerRadius(dp(c,radius));return d;}
    static LinearLayout card(LinearLayout p){LinearLayout c=column(p.getContext());c.setBackground(shape(p.getContext(),Color.WHITE,22));LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);lp.topMargin=dp(p.getContext(),12);p.addView(c,lp);return c;}
    /**
     * Replaces the background set by button(), so it should be called after button() to turn a
     * secondary button into a filled accent one.
     */
    static void primary(Button b){b.setTextColor(Color.WHITE);b.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33ffffff),shape(b.getContext(),ACCENT,16),null));}
    /**
     * Adding 0.5 before the int cast rounds to nearest: 20 dp at density 2.75 gives 55.5, which
     * becomes 55.
     */
    static int dp(Context c,float v){return (int)(v*c.getResources().getDisplayMetrics().density+.5f);}  
    static LinearLayout column(Context c){LinearLayout l=new LinearLayout(c);l.setOrientation(LinearLayout.VERTICAL);l.setPadding(dp(c,20),dp(c,20),dp(c,20),dp(c,20));return l;}
    /**
     * Sizes of 14 sp or less get the muted colour; 21 sp and up also get the medium typeface.
     */
    static TextView text(LinearLayout p,String s,int sp){TextView t=new TextView(p.getContext());t.setText(s);t.setTextSize(sp);t.setTextColor(sp<=14?MUTED:INK);t.setPadding(0,dp(p.getContext(),4),0,dp(p.getContext(),6));if(sp>=21)t.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));p.addView(t);return t;}
    /**
     * Clearing the state list animator and elevation keeps the button flat, and the click runs r
     * on the UI thread.
     */
    static Button button(LinearLayout p,String s,Runnable r){Button b=new Button(p.getContext());b.setText(s);b.setStateListAnimator(null);b.setElevation(0);b.setAllCaps(false);b.setTextSize(15);b.setTextColor(ACCENT);b.setMinHeight(dp(p.getContext(),50));b.setMinimumHeight(dp(p.getContext(),50));b.setPadding(dp(p.getContext(),12),dp(p.getContext(),8),dp(p.getContext(),12),dp(p.getContext(),8));b.setBackground(new RippleDrawable(ColorStateList.valueOf(0x1821695e),shape(p.getContext(),0xffeaf2ef,16),null));LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);lp.topMargin=dp(p.getContext(),8);p.addView(b,lp);b.setOnClickListener(v->r.run());return b;}
    /**
     * mkdirs runs on every call and its result is ignored, so an existing folder is reused.
     */
    static File folder(Context c){File d=new File(c.getFilesDir(),"records");d.mkdirs();return d;}
    /**
     * Locale.US keeps the digits ASCII; two calls in the same millisecond with the same ext get
     * the same name.
     */
    static File file(Context c,String ext){return new File(folder(c),new SimpleDateFormat("yyyyMMdd-HHmmss-SSS",Locale.US).format(new Date())+ext);}
    static void message(Context c,String s){Toast.makeText(c,s,Toast.LENGTH_LONG).show();}
    static SharedPreferences prefs(Context c){return c.getSharedPreferences("settings",Context.MODE_PRIVATE);}
    /**
     * FLAG_ACTIVITY_NEW_TASK lets non-Activity contexts start the activity; any launch failure
     * becomes a toast.
     */
    static void launch(Context c,String action){Intent i=new Intent(c,CaptureActivity.class).setAction(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);try{c.startActivity(i);}catch(Exception e){message(c,"打开失败："+e.getMessage());}}
    /**
     * Overwrites "last", so only the newest event is kept, prefixed with its time.
     */
    static void event(Context c,String s){prefs(c).edit().putString("last",new SimpleDateFormat("HH:mm:ss",Locale.US).format(new Date())+" "+s).apply();}
}
