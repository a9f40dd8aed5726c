/*
 * Lets the user set the stored location in one of three ways: from a device location fix, by
 * tapping a city in a grouped list that can be searched, or by typing coordinates and a time zone.
 * Each way writes through Store.saveLoc and reschedules PrayerAlarm. The city list is built once
 * into three parallel lists (group headers, rows per group, search keys per row), and filter walks
 * them in the same order. A location request is either answered from a recent cached fix or waits
 * for one update, racing a timer; the located flag lets only one of them apply. onDestroy cancels
 * both.
 */
package com.velvotra.app;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/** Choose location: automatic (GPS), pick a city grouped by governorate, or enter coordinates manually. */
public class CityActivity extends Activity {
    static String key(String s){if(s==null)return"";StringBuilder b=new StringBuilder();for(char c:s.toCharArray()){if(c>='\u064B'&&c<='\u0652')continue;if(c=='\u0623'||c=='\u0625'||c=='\u0622'||c=='\u0671')c='\u0627';else if(c=='\u0649')c='\u064A';else if(c=='\u0629')c='\u0647';else if(c=='\u0624')c='\u0648';else if(c=='\u0626')c='\u064A';b.append(Character.toLowerCase(c));}return b.toString().trim();}
    private TextView state; private EditText search; private LinearLayout list;
    /**
     * Parallel lists filled only by build: children.get(i) holds the rows under heads.get(i), and
     * childKeys holds one key per row in the order rows were added across all groups. filter
     * depends on that order when it walks childKeys with a single running index.
     */
    private final List<View> heads=new ArrayList<>(); private final List<List<View>> children=new ArrayList<>(); private final List<String> childKeys=new ArrayList<>();
    private final Handler handler=new Handler(Looper.getMainLooper());
    /**
     * Set when the single update arrives or the timeout falls back. Each checks it, so a fix is
     * applied only once.
     */
    private boolean located;
    /** The single-update listener being waited on; removed at the timeout and when the screen closes. */
    private LocationListener listener;

    @Override protected void onCreate(Bundle b){super.onCreate(b); LinearLayout root=Ui.page(this,"اختيار الموقع");

        LinearLayout top=Ui.card(this); root.addView(top,Ui.lp(this,8));
        top.addView(Ui.text(this,"موقعك الحالي",16,Ui.GOLD,true));
        top.addView(Ui.text(this,
            "لما تسمح بالموقع، التطبيق يجيب مكانك بالظبط ويكتب اسمه هنا، ومواقيت الصلاة تتحسب على إحداثياتك أنت مش على المدينة الأقرب.",
            12,Ui.MUTED,false),Ui.lp(this,4));
        // Shows the stored label at open; locate and apply later overwrite this text with progress
        // and results.
        state=Ui.text(this,"الموقع الحالي: "+Store.loc(this).label,14,Ui.DARK,false); top.addView(state,Ui.lp(this,8));
        Button g=Ui.button(this,"📍 حدّد موقعي تلقائيًا"); g.setOnClickListener(new View.OnClickListener(){public void onClick(View v){locate();}}); top.addView(g,Ui.lp(this,8));

        search=new EditText(this); search.setHint("ابحث عن مدينة أو محافظة"); search.setTextColor(Ui.DARK); search.setHintTextColor(Ui.MUTED);
        search.setSingleLine(true); search.setBackground(Ui.stroke(this,Ui.CARD,14)); search.setPadding(Ui.dp(this,14),Ui.dp(this,10),Ui.dp(this,14),Ui.dp(this,10));
        search.setInputType(InputType.TYPE_CLASS_TEXT); root.addView(search,Ui.lp(this,10));
        search.addTextChangedListener(new TextWatcher(){
            public void beforeTextChanged(CharSequence s,int a,int c,int d){}
            public void onTextChanged(CharSequence s,int a,int c,int d){}
            public void afterTextChanged(Editable s){filter(s.toString());}});

        list=new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL); root.addView(list);
        build();

        LinearLayout man=Ui.card(this); root.addView(man,Ui.lp(this,16));
        man.addView(Ui.text(this,"أو إدخال إحداثيات يدويًا",15,Ui.GOLD,true));
        // Only tz is switched back to plain text; field gives lat and lng a signed decimal
        // keyboard.
        final EditText lat=field("خط العرض (مثال 30.04)"); final EditText lng=field("خط الطول (مثال 31.23)"); final EditText tz=field("المنطقة الزمنية (Africa/Cairo)"); tz.setInputType(InputType.TYPE_CLASS_TEXT);
        man.addView(lat,Ui.lp(this,8)); man.addView(lng,Ui.lp(this,4)); man.addView(tz,Ui.lp(this,4));
        Button sm=Ui.button(this,"حفظ الإحداثيات"); sm.setOnClickListener(new View.OnClickListener(){public void onClick(View v){
            try{double a=Double.parseDouble(lat.getText().toString().trim()),o=Double.parseDouble(lng.getText().toString().trim());String zone=tz.getText().toString().trim();
                // An out-of-range value is turned into NumberFormatException so it reaches the
                // same toast as unparsable text. For example, 95 for latitude is rejected, while
                // -33.9 is accepted.
                if(a<-90||a>90||o<-180||o>180)throw new NumberFormatException();
                // An empty or unknown zone ID is replaced by the device's zone rather than
                // rejected. The place name is then taken from the nearest known city.
                if(!Arrays.asList(TimeZone.getAvailableIDs()).contains(zone))zone=TimeZone.getDefault().getID();
                save(a,o,LocationHelper.nearestCity(CityActivity.this,a,o),zone);
            }catch(NumberFormatException e){Toast.makeText(CityActivity.this,"إحداثيات غير صحيحة",Toast.LENGTH_LONG).show();}}});
        man.addView(sm,Ui.lp(this,10));
    }

    private EditText field(String hint){EditText e=new EditText(this);e.setHint(hint);e.setTextColor(Ui.DARK);e.setHintTextColor(Ui.MUTED);e.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL|InputType.TYPE_NUMBER_FLAG_SIGNED);return e;}

    /**
     * Ordered by governorate in order of first appearance, then capital first, then names starting
     * with a digit last, then by name. For example, if cities list governorates as A, B, A, every
     * A row comes before every B row. The row whose name equals the current label is marked and
     * highlighted.
     */
    private void build(){
        final String cur=Store.loc(this).label;
        List<Store.City> ordered=new ArrayList<>(Store.cities(this));
        final Map<String,Integer> govIndex=new LinkedHashMap<>();
        // Every city's governorate gets an index here, so govIndex.get in the comparator always
        // finds a value.
        for(Store.City c:ordered) if(!govIndex.containsKey(c.gov)) govIndex.put(c.gov,govIndex.size());
        Collections.sort(ordered, new Comparator<Store.City>(){
            public int compare(Store.City a,Store.City b){
                int d=govIndex.get(a.gov)-govIndex.get(b.gov); if(d!=0)return d;
                if(a.capital!=b.capital)return a.capital?-1:1;
                boolean na=!a.name.isEmpty()&&Character.isDigit(a.name.charAt(0)), nb=!b.name.isEmpty()&&Character.isDigit(b.name.charAt(0));
                if(na!=nb)return na?1:-1;
                return a.name.compareTo(b.name);}});
        String lastGov=null;
        for(final Store.City c:ordered){
            // Because the rows are sorted by governorate, each governorate starts exactly one
            // header and one new child list.
            if(!c.gov.equals(lastGov)){
                lastGov=c.gov; TextView h=Ui.text(this,lastGov,18,Ui.GREEN,true); h.setPadding(0,Ui.dp(this,14),0,Ui.dp(this,6));
                list.addView(h); heads.add(h); children.add(new ArrayList<View>());}
            String shown=Ui.ar(c.name); boolean sel=cur.equals(c.name); if(sel)shown+="  ✓";
            TextView t=Ui.text(this,shown,16,sel?Ui.GREEN:Ui.DARK,sel);
            t.setPadding(Ui.dp(this,14),Ui.dp(this,12),Ui.dp(this,14),Ui.dp(this,12));
            t.setBackground(Ui.stroke(this,sel?Ui.PALE:Ui.CARD,12));
            t.setOnClickListener(new View.OnClickListener(){public void onClick(View v){save(c.lat,c.lng,c.name,c.tz);}});
            list.addView(t,Ui.lp(this,4));
            // The row joins the group opened most recently, and its key goes to childKeys at the
            // same position. Its key includes the governorate, so searching a governorate name
            // matches all of its cities.
            List<View> last=children.get(children.size()-1);last.add(t);
            childKeys.add(key(c.name+" "+c.gov));
        }
    }

    /**
     * hi counts rows across every group, so childKeys.get(hi) lines up with each row. A header
     * stays visible only if one of its rows matches. An empty query gives an empty key and shows
     * everything.
     */
    private void filter(String q){
        String k=key(q); int hi=0;
        for(int gi=0;gi<heads.size();gi++){
            boolean anyShown=false; List<View> kids=children.get(gi);
            for(View v:kids){boolean match=k.isEmpty()||childKeys.get(hi).contains(k);v.setVisibility(match?View.VISIBLE:View.GONE);anyShown|=match;hi++;}
            heads.get(gi).setVisibility(anyShown?View.VISIBLE:View.GONE);
        }
    }

    /**
     * Picking a city or saving manual coordinates ends the screen right after the alarms are
     * rescheduled.
     */
    private void save(double lat,double lng,String name,String tz){ Store.saveLoc(this,lat,lng,name,tz); PrayerAlarm.schedule(this); Toast.makeText(this,"تم اختيار: "+name,Toast.LENGTH_SHORT).show(); finish(); }

    private void locate(){
        // Asks only when neither permission is held, so either grant is enough to continue.
        // Request code 7 is the one checked in onRequestPermissionsResult, which calls locate
        // again.
        if(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)!=PackageManager.PERMISSION_GRANTED){
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION},7); return; }
        state.setText("جارٍ تحديد موقعك…");
        LocationManager lm=(LocationManager)getSystemService(LOCATION_SERVICE);
        // Freshest cached fix (<10 min) from any enabled provider.
        Location cached=null;
        for(String p:lm.getProviders(true)){
            Location l=lm.getLastKnownLocation(p);
            // A fix counts only if it is under 600000 ms (10 minutes) old; among those, the newest
            // wins.
            if(l!=null && System.currentTimeMillis()-l.getTime()<10*60*1000L && (cached==null||l.getTime()>cached.getTime())) cached=l;
        }
        String provider=null;
        // GPS is preferred and network is the fallback. provider is only needed when no cached fix
        // exists.
        if(lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) provider=LocationManager.GPS_PROVIDER;
        else if(lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) provider=LocationManager.NETWORK_PROVIDER;
        if(provider==null && cached==null){ state.setText("خدمة الموقع مقفولة في التليفون. افتحها أو اختر مدينتك من القائمة."); return; }
        if(cached!=null){ apply(cached); return; }   // fresh cached fix — use it now

        // No fresh fix: request a single update from GPS (or network) and wait, with a timeout fallback.
        located=false;
        // Fires after 12000 ms unless the update arrived first. It stops listening and falls back
        // to LocationHelper.lastKnown, and if that is null it tells the user to pick a city.
        final Runnable timeout=new Runnable(){public void run(){
            if(located)return; located=true; lm.removeUpdates(listener); Location l=LocationHelper.lastKnown(CityActivity.this);
            if(l!=null) apply(l); else state.setText("ما قدرتش أحدد موقعك. جرّب في مكان مكشوف أو اختر مدينتك من القائمة.");
        }};
        handler.postDelayed(timeout,12000);
        try{
            // The field is assigned inside the call so the timeout and onDestroy can remove this
            // listener.
            lm.requestSingleUpdate(provider,listener=new LocationListener(){
                public void onLocationChanged(Location l){ if(located)return; located=true; handler.removeCallbacks(timeout); apply(l); }
                public void onStatusChanged(String s,int st,Bundle b){} public void onProviderEnabled(String s){} public void onProviderDisabled(String s){}
            },Looper.getMainLooper());
        }catch(SecurityException e){ state.setText("إذن الموقع مرفوض. اختر مدينتك من القائمة."); }
    }

    private void apply(Location l){
        // The coordinates are captured as final so the name callback can check that the stored
        // location is still this fix.
        final double lat=l.getLatitude(),lng=l.getLongitude();
        // Bind exact fix NOW: prayer times use these coords; only the name is resolved async.
        Store.saveLoc(this,lat,lng,LocationHelper.nearestCity(this,lat,lng),TimeZone.getDefault().getID());
        PrayerAlarm.schedule(this); // reschedule alarms to the fresh GPS times
        state.setText("جارٍ كتابة اسم المكان…");
        LocationHelper.describe(this,lat,lng,new LocationHelper.Cb(){
            public void done(String place){
                Store.Loc cur=Store.loc(CityActivity.this);
                // The place name replaces the stored name only if the stored coordinates are still
                // exactly this fix. A location saved in the meantime keeps its own name.
                if(cur.lat==lat&&cur.lng==lng) Store.saveLoc(CityActivity.this,lat,lng,place,TimeZone.getDefault().getID());
                state.setText("الموقع الحالي: "+place); Toast.makeText(CityActivity.this,"تم تحديد: "+place,Toast.LENGTH_LONG).show();
                // Reschedules once more after the name is stored, then closes the screen.
                PrayerAlarm.schedule(CityActivity.this); finish();
            }
        });
    }
    @Override protected void onDestroy(){
        // A fix still awaited must not save over a city picked meanwhile, nor hold on to this screen.
        handler.removeCallbacksAndMessages(null);
        if(listener!=null)((LocationManager)getSystemService(LOCATION_SERVICE)).removeUpdates(listener);
        super.onDestroy();
    }
    @Override public void onRequestPermissionsResult(int rc,String[] p,int[] r){
        // Either grant is enough, as in LocationHelper.hasPermission: r[0] is fine, r[1] coarse.
        if(rc==7 && r.length>0 && (r[0]==PackageManager.PERMISSION_GRANTED
                || r.length>1 && r[1]==PackageManager.PERMISSION_GRANTED)) locate();
        else if(rc==7) state.setText("إذن الموقع مرفوض. اختر مدينتك من القائمة تحت.");
    }
}
