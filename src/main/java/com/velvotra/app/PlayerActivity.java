/*
 * Builds the Quran player screen in code and mirrors the static playback state held by
 * QuranPlayerService. Controls either write service flags or send commands, and refresh reads back
 * the surah, position, duration, paused state and sleep time. refresh runs from three sources: a
 * 500 ms tick while the screen is resumed, the service listener registered in onResume, and
 * delayed posts after commands. Toggles that change an icon's tint call build again. WaveView is a
 * seek bar drawn as decorative bars, and MosqueView is the drawable behind the header.
 */
package com.velvotra.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/** Quran player UI. */
public class PlayerActivity extends Activity {
    /**
     * Main-looper handler, so listener callbacks and delayed refreshes always touch views on the
     * UI thread.
     */
    private final Handler h=new Handler(Looper.getMainLooper());
    private TextView title,total,cur; private ImageView playBtn; private TextView sleepTv; private WaveView wave; private int n;
    private final Runnable refreshRunnable=new Runnable(){public void run(){refresh();}};
    private final QuranPlayerService.Listener l=new QuranPlayerService.Listener(){@Override public void changed(){h.post(refreshRunnable);}};
    /**
     * n is 1-based, since the surah list is read at n-1. A surah already playing in the service
     * overrides the intent extra, which defaults to 1.
     */
    @Override protected void onCreate(Bundle b){super.onCreate(b); n=getIntent().getIntExtra("n",1); if(QuranPlayerService.active)n=QuranPlayerService.surah; build();}
    /**
     * Registers this screen as the service's single listener and starts the tick. onPause clears
     * the listener only if it is still this one, so a listener set by another screen is kept.
     */
    @Override protected void onResume(){super.onResume(); QuranPlayerService.listener=l; h.post(tick); refresh();}
    @Override protected void onPause(){super.onPause(); h.removeCallbacks(tick); if(QuranPlayerService.listener==l)QuranPlayerService.listener=null;}
    /**
     * Reposts itself every 500 ms until onPause removes it.
     */
    private final Runnable tick=new Runnable(){public void run(){refresh(); h.postDelayed(this,500);}};

    private void build(){
        LinearLayout root=Ui.page(this,"المشغل"); Store.Surah s=Store.surahs(this).get(n-1); Reciters.Reciter r=Reciters.current(this);
        LinearLayout art=new LinearLayout(this); art.setOrientation(LinearLayout.VERTICAL); art.setGravity(Gravity.CENTER_HORIZONTAL); art.setBackground(new MosqueView(this)); art.setPadding(0,Ui.dp(this,16),0,Ui.dp(this,12));
        art.addView(Ui.text(this,r.name,14,0xFFF2D08A,true)); title=Ui.text(this,"سورة "+s.name,22,0xFFFFFFFF,true); art.addView(title,Ui.lp(this,4));
        root.addView(art,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Ui.dp(this,220)));
        // Seeks to the fraction times the duration, so 0.25 of 200000 ms goes to 50000 ms. The
        // seek is ignored while the duration is unknown (0).
        wave=new WaveView(this); wave.setListener(f->{int d=QuranPlayerService.durMs>0?QuranPlayerService.durMs:0; if(d>0){QuranPlayerService.seekTo(this,(int)(f*d));}});
        LinearLayout.LayoutParams wp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Ui.dp(this,84)); wp.topMargin=Ui.dp(this,10); root.addView(wave,wp);
        LinearLayout times=new LinearLayout(this); cur=Ui.text(this,"0:00",12,Ui.MUTED,false); total=Ui.text(this,"0:00",12,Ui.MUTED,false);
        times.addView(cur,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1)); times.addView(total); root.addView(times,Ui.lp(this,4));

        LinearLayout ctrl=new LinearLayout(this); ctrl.setGravity(Gravity.CENTER);
        ImageView shuffle=icon(R.drawable.ic_shuffle,"خلط",QuranPlayerService.shuffle);
        // Flips the service flag and rebuilds, so the icon turns gold while the flag is on.
        shuffle.setOnClickListener(v->{QuranPlayerService.shuffle=!QuranPlayerService.shuffle; build();});
        ImageView rew=icon(R.drawable.ic_skip_prev,"السابق",false); rew.setOnClickListener(v->QuranPlayerService.command(this,QuranPlayerService.PREV));
        // With no active session, play starts the whole surah. Otherwise it toggles playback and
        // refreshes after 200 ms to pick up the new paused state.
        playBtn=Ui.icon(this,QuranPlayerService.playingNow()?R.drawable.ic_pause:R.drawable.ic_play,0xFFFFFFFF,34); playBtn.setContentDescription("تشغيل أو إيقاف"); playBtn.setPadding(Ui.dp(this,20),Ui.dp(this,20),Ui.dp(this,20),Ui.dp(this,20)); playBtn.setBackground(Ui.bg(this,Ui.GREEN,44)); playBtn.setOnClickListener(v->{if(!QuranPlayerService.active) startWhole(); else {QuranPlayerService.command(this,QuranPlayerService.TOGGLE); h.postDelayed(refreshRunnable,200);}});
        ImageView ff=icon(R.drawable.ic_skip_next,"التالي",false); ff.setOnClickListener(v->QuranPlayerService.command(this,QuranPlayerService.NEXT));
        ImageView repeat=icon(R.drawable.ic_repeat,"تكرار",QuranPlayerService.repeatOne); repeat.setOnClickListener(v->{QuranPlayerService.repeatOne=!QuranPlayerService.repeatOne; build();});
        ctrl.addView(shuffle,lp(0)); ctrl.addView(ff,lp(8)); LinearLayout.LayoutParams lpPlay=new LinearLayout.LayoutParams(Ui.dp(this,78),Ui.dp(this,78)); lpPlay.setMargins(Ui.dp(this,16),0,Ui.dp(this,16),0); ctrl.addView(playBtn,lpPlay); ctrl.addView(rew,lp(8)); ctrl.addView(repeat,lp(0)); root.addView(ctrl,Ui.lp(this,14));

        LinearLayout extra=new LinearLayout(this); extra.setGravity(Gravity.CENTER);
        ImageView fav=icon(R.drawable.ic_bookmark,"حفظ السورة",Db.get(this).isFavSurah(n));
        fav.setOnClickListener(v->{boolean on=Db.get(this).toggleFavSurah(n); Toast.makeText(this,on?"أُضيفت للمفضلة":"أُزيلت من المفضلة",Toast.LENGTH_SHORT).show(); build();});
        // The label shows the remaining sleep minutes only while sleepAt is set.
        sleepTv=Ui.text(this,QuranPlayerService.sleepAt>0?"مؤقت النوم: "+Ui.ar(remaining())+" د":"مؤقت النوم",13,Ui.GREEN,true); sleepTv.setGravity(Gravity.CENTER); sleepTv.setPadding(Ui.dp(this,14),Ui.dp(this,10),Ui.dp(this,14),Ui.dp(this,10)); sleepTv.setBackground(Ui.bg(this,Ui.PALE,14)); sleepTv.setOnClickListener(v->pickSleep()); extra.addView(fav); LinearLayout.LayoutParams sp=new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1); sp.setMargins(Ui.dp(this,16),0,0,0); extra.addView(sleepTv,sp); root.addView(extra,Ui.lp(this,14));
        Button queue=Ui.button(this,"قائمة السور"); queue.setOnClickListener(v->startActivity(new Intent(this,QuranActivity.class))); root.addView(queue,Ui.lp(this,12));
        root.addView(Ui.text(this,"الصوت بيشتغل من الخدمة، فالمشغل بيكمل لو خرجت من التطبيق أو قفلت الشاشة.",11,Ui.MUTED,false),Ui.lp(this,8));
    }
    /**
     * Starting is refused only when the surah is neither stored for the current reciter's edition
     * nor reachable online.
     */
    private void startWhole(){if(!AudioStore.hasSurah(this,Reciters.current(this).edition,n) && !AudioStore.online(this)){Toast.makeText(this,"السورة غير محمّلة ولا يوجد اتصال بالإنترنت.",Toast.LENGTH_LONG).show();return;} QuranPlayerService.startSurah(this,n); h.postDelayed(refreshRunnable,600);}
    /**
     * The chosen item index selects from the parallel minutes array, so the first item passes 0.
     */
    private void pickSleep(){String[] a={"إلغاء المؤقت","٥ دقائق","١٠ دقائق","١٥ دقيقة","٣٠ دقيقة","٦٠ دقيقة"}; new AlertDialog.Builder(this).setTitle("مؤقت النوم").setItems(a,(d,w)->{QuranPlayerService.sleepIn(this,new int[]{0,5,10,15,30,60}[w]); h.postDelayed(refreshRunnable,200);}).show();}
    /**
     * Minutes left, rounded to nearest and clamped at 0: 150000 ms gives 2.5, which rounds to 3.
     */
    private String remaining(){return ""+Math.max(0,Math.round((QuranPlayerService.sleepAt-System.currentTimeMillis())/60000.0));}
    private ImageView icon(int resId,String label,boolean active){ImageView v=Ui.icon(this,resId,active?Ui.GOLD:Ui.GREEN,26);v.setContentDescription(label);v.setPadding(Ui.dp(this,6),Ui.dp(this,6),Ui.dp(this,6),Ui.dp(this,6));return v;}
    private LinearLayout.LayoutParams lp(int side){LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(Ui.dp(this,26),Ui.dp(this,26));lp.setMargins(Ui.dp(this,side),0,Ui.dp(this,side),0);return lp;}
    /**
     * When the service is inactive, only the play icon, wave and current time are reset. Otherwise
     * n follows the service's surah so the title tracks next and previous. Progress is position
     * over duration, or 0 while the duration is 0.
     */
    private void refresh(){if(!QuranPlayerService.active){playBtn.setImageResource(R.drawable.ic_play);wave.setProgress(0);cur.setText("0:00");return;}n=QuranPlayerService.surah;Store.Surah s=Store.surahs(this).get(n-1);title.setText("سورة "+s.name);playBtn.setImageResource(QuranPlayerService.paused?R.drawable.ic_play:R.drawable.ic_pause);int d=QuranPlayerService.durMs,p=QuranPlayerService.posMs;total.setText(fmt(d));cur.setText(fmt(p));wave.setProgress(d>0?(float)p/d:0);sleepTv.setText(QuranPlayerService.sleepAt>0?"مؤقت النوم: "+Ui.ar(remaining())+" د":"مؤقت النوم");}
    /**
     * Non-positive values print 0:00. 65000 ms gives 65 s, shown as 1:05 with the seconds
     * zero-padded.
     */
    private String fmt(int ms){if(ms<=0)return"0:00";int s=ms/1000;return Ui.ar((s/60)+":"+(s%60<10?"0":"")+(s%60));}

    /**
     * Tappable progress bar drawn as vertical bars; it reports a fraction between 0 and 1 through
     * Listener.
     */
    static class WaveView extends View {
        interface Listener{void onSeek(float f);}
        /**
         * setProgress clamps its input to 0..1 before redrawing.
         */
        private final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG); private float prog; private Listener l; WaveView(Context c){super(c);p.setStrokeCap(Paint.Cap.ROUND);} void setListener(Listener x){l=x;} void setProgress(float x){prog=Math.max(0,Math.min(1,x));invalidate();}
        /**
         * Draws at least 24 bars, otherwise one per 7 dp of width. Bar heights come from a fixed
         * sin/cos pattern between 0.25 and 0.95 of the view height, not from the audio. Bars at or
         * before the progress fraction are drawn gold.
         */
        @Override protected void onDraw(Canvas c){int bars=Math.max(24,getWidth()/Ui.dp(getContext(),7));float gap=getWidth()/(float)bars;for(int i=0;i<bars;i++){float amp=.25f+.7f*Math.abs((float)Math.sin(i*1.7)*(float)Math.cos(i*.6));float x=i*gap+gap/2f;float y=getHeight()*amp;p.setColor((i/(float)bars)<=prog?Ui.GOLD:0x55087F5B);p.setStrokeWidth(Math.max(Ui.dp(getContext(),2),gap*.45f));c.drawLine(x,getHeight()/2f-y/2f,x,getHeight()/2f+y/2f,p);}}
        /**
         * Down, move and up all move the highlight, but a seek fires only on down and up, so a
         * drag seeks once more on release. An x of 150 on a 600 px view gives 0.25.
         */
        @Override public boolean onTouchEvent(MotionEvent e){if(e.getAction()==MotionEvent.ACTION_DOWN||e.getAction()==MotionEvent.ACTION_MOVE||e.getAction()==MotionEvent.ACTION_UP){prog=Math.max(0,Math.min(1,e.getX()/getWidth()));invalidate();if(l!=null&&e.getAction()!=MotionEvent.ACTION_MOVE)l.onSeek(prog);return true;}return super.onTouchEvent(e);}
    }
    /**
     * Header background with a vertical green gradient and 26 dots placed by modulo steps. It also
     * draws four minarets at ±0.17 and ±0.34 of the width from centre, a main dome with two side
     * domes, and a gold dot on top.
     */
    static class MosqueView extends Drawable {
        private final Context ctx; MosqueView(Context c){ctx=c;}
        /**
         * Creates a new Paint on each draw. Every shape is sized from the bounds, so the scene
         * scales with the view.
         */
        @Override public void draw(Canvas c){Rect b=getBounds();Paint p=new Paint(Paint.ANTI_ALIAS_FLAG);p.setShader(new LinearGradient(0,b.top,0,b.bottom,new int[]{0xFF04231B,0xFF0A6B4F,0xFF0F8A63},null,Shader.TileMode.CLAMP));c.drawRect(b,p);p.setShader(null);p.setColor(0x33F2D08A);for(int i=0;i<26;i++)c.drawCircle(b.left+b.width()*((i*37)%100)/100f,b.top+b.height()*(((i*53)%60)/100f),Ui.dp(ctx,1),p);p.setColor(0xFF04231B);float base=b.bottom;float w=b.width();for(int i=-2;i<=2;i++){if(i==0)continue;float x=b.centerX()+i*w*.17f;float pw=w*.012f;c.drawRect(x-pw,base-b.height()*.42f,x+pw,base,p);c.drawCircle(x,base-b.height()*.42f,pw*1.6f,p);c.drawCircle(x,base-b.height()*.42f-pw*2.4f,pw*.9f,p);}float dome=w*.13f;c.drawRect(b.centerX()-dome,base-b.height()*.22f,b.centerX()+dome,base,p);c.drawCircle(b.centerX(),base-b.height()*.22f,dome,p);c.drawCircle(b.centerX()-dome*1.75f,base-b.height()*.1f,w*.075f,p);c.drawCircle(b.centerX()+dome*1.75f,base-b.height()*.1f,w*.075f,p);p.setColor(0xFFF2D08A);c.drawCircle(b.centerX(),base-b.height()*.22f-dome,Ui.dp(ctx,3),p);}
        /**
         * Alpha and colour filters are ignored.
         */
        @Override public void setAlpha(int a){} @Override public void setColorFilter(ColorFilter f){} @Override public int getOpacity(){return PixelFormat.TRANSLUCENT;}
    }
}
