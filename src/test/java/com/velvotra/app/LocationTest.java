/*
 * Checks choosing a location and the qibla screen under Robolectric. It covers CityActivity's
 * grouped list and its search, saving a tapped city or typed coordinates, and locate-me with
 * permission results, last-known fixes and live fixes. It then checks QiblaActivity's bearing,
 * distance and compass. Screens are driven through their visible labels and results are read back
 * from Store.loc and the scheduling preferences. Location and sensor input comes from the
 * LocationManager and SensorManager shadows.
 */
package com.velvotra.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private CityActivity city() { return Robolectric.buildActivity(CityActivity.class).setup().get(); }

    /**
     * Sets the text of the field found by its hint.
     */
    private void type(CityActivity a, String hint, String text) { ((EditText) Views.find(a, hint)).setText(text); }

    /** A fix taken now. */
    static Location fix(String provider, double lat, double lng) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lng);
        // Timestamping the fix now makes it count as fresh; a later test ages one by an hour to
        // make it stale.
        l.setTime(System.currentTimeMillis());
        return l;
    }

    @Test public void citiesAreGroupedByGovernorateWithCapitalsFirst() {
        String shown = Views.text(city());
        // Cairo is the saved default, so its entry carries the tick.
        assertTrue(shown.contains("القاهرة\nالقاهرة  ✓\n"));
        // The capital leads its governorate and a name that starts with a digit comes last.
        assertTrue(shown.contains("الجيزة\nالجيزة\nالحوامدية\nالشيخ زايد\n٦ أكتوبر\nالإسكندرية\n"));
        assertTrue(shown.contains("خارج مصر\n"));
    }

    @Test public void searchFoldsLetterFormsAndMatchesGovernorates() {
        CityActivity a = city();
        // The query lacks the hamza and ends in ه, yet it must match the governorate and hide
        // unrelated cities such as Helwan.
        type(a, "ابحث عن مدينة", "الاسماعيليه");
        assertFalse(Views.text(a).contains("حلوان"));
        // Typed without hamza and with ه for ة, the governorate shows with all its cities.
        assertTrue(Views.text(a).contains("الإسماعيلية\nالإسماعيلية\nالقنطرة\nأو إدخال"));
        type(a, "ابحث عن مدينة", "اسيوط");
        assertTrue(Views.text(a).contains("أسيوط\nأسيوط\nديروط\nمنفلوط\nأو إدخال"));
        // An empty query brings back the full list, including places outside Egypt.
        type(a, "ابحث عن مدينة", "");
        assertTrue(Views.text(a).contains("لندن"));
    }

    @Test public void tappingACitySavesItAndReschedules() {
        CityActivity a = city();
        // A tap saves the city's label, coordinates and zone, re-arms the next prayer alarm ahead
        // of now, and closes the screen.
        Views.click(a, "الإسكندرية");
        Store.Loc l = Store.loc(app);
        assertEquals("الإسكندرية", l.label);
        assertEquals(31.2001, l.lat, 1e-9);
        assertEquals("Africa/Cairo", l.tz);
        assertTrue(Store.prefs(app).getLong("sched_time", 0) > System.currentTimeMillis());
        assertTrue(a.isFinishing());
    }

    @Test public void manualCoordinatesSaveWithTheNearestCityAndRejectBadInput() {
        CityActivity a = city();
        // A latitude of 95 lies outside -90 to 90, so it is rejected with a toast.
        type(a, "خط العرض", "95");
        type(a, "خط الطول", "39.8");
        Views.click(a, "حفظ الإحداثيات");
        assertEquals("إحداثيات غير صحيحة", ShadowToast.getTextOfLatestToast());
        // Non-numeric latitude saves nothing, so the default Cairo stays and the screen stays
        // open.
        type(a, "خط العرض", "abc");
        Views.click(a, "حفظ الإحداثيات");
        assertEquals("القاهرة", Store.loc(app).label);
        assertFalse(a.isFinishing());
        // Valid coordinates are labelled with the nearest city followed by a bracketed distance,
        // and the typed zone is kept.
        type(a, "خط العرض", "21.5");
        type(a, "المنطقة الزمنية", "Asia/Riyadh");
        Views.click(a, "حفظ الإحداثيات");
        Store.Loc l = Store.loc(app);
        assertTrue(l.label, l.label.startsWith("مكة المكرمة ("));
        assertEquals("Asia/Riyadh", l.tz);
        assertEquals(21.5, l.lat, 1e-9);
        assertTrue(a.isFinishing());
    }

    @Test public void locateMeAsksForPermissionAndTakesAnApproximateGrant() throws Exception {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The network provider holds a fresh fix at 30.79, 31.0, which is what an approximate
        // grant can read.
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 30.79, 31.0));
        CityActivity a = city();
        Views.click(a, "حدّد موقعي");
        // Both fine and coarse location are requested, so the user may grant either one.
        String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                Arrays.asList(asked));
        int no = PackageManager.PERMISSION_DENIED;
        // With both permissions denied, the screen shows the denial message and saves nothing.
        a.onRequestPermissionsResult(7, asked, new int[]{no, no});
        assertTrue(Views.text(a).contains("إذن الموقع مرفوض"));
        // Only approximate location granted: the fix is located and named.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // With only coarse granted, the network fix is saved at once; the label arrives after
        // naming, so the check waits for the screen to close.
        a.onRequestPermissionsResult(7, asked, new int[]{no, PackageManager.PERMISSION_GRANTED});
        assertEquals(30.79, Store.loc(app).lat, 1e-9);
        Views.await(a::isFinishing);
        assertEquals("طنطا (٠ كم)", Store.loc(app).label);
    }

    @Test public void locateMeSavesTheFixAndNamesIt() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        CityActivity a = city();
        Views.click(a, "حدّد موقعي");
        // A live GPS fix is fed in after the request, and idling delivers it to the listener.
        shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 29.96, 31.26));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(29.96, Store.loc(app).lat, 1e-9);
        Views.await(a::isFinishing);
        // The host's geocoder knows no place names, so the fix is named after the nearest city.
        assertEquals("المعادي (٠ كم)", Store.loc(app).label);

        // With only an old fix, a fix is awaited; a city picked meanwhile stays after the 12 s pass.
        Location old = fix(LocationManager.GPS_PROVIDER, 30.04, 31.24);
        // An hour-old fix is too stale to use, so locate-me waits for a new one.
        old.setTime(System.currentTimeMillis() - 3600000L);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, old);
        shadowOf(lm).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, old);
        org.robolectric.android.controller.ActivityController<CityActivity> c =
                Robolectric.buildActivity(CityActivity.class).setup();
        Views.click(c.get(), "حدّد موقعي");
        Views.click(c.get(), "الأقصر");
        // The city picked while waiting survives the activity's destruction and the 12 s wait, so
        // a late result does not overwrite it.
        c.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(12));
        assertEquals("الأقصر", Store.loc(app).label);
    }

    @Test public void qiblaShowsBearingAndDistanceForTheSavedCity() {
        // For London the bearing is 119.0° and the distance 4,794 km, and without a compass sensor
        // the screen says so.
        Store.saveLoc(app, 51.5074, -0.1278, "لندن", "Europe/London");
        QiblaActivity q = Robolectric.buildActivity(QiblaActivity.class).setup().get();
        String shown = Views.text(q);
        assertTrue(shown, shown.contains("القبلة: " + Ui.ar("119.0") + "°"));
        assertTrue(shown, shown.contains("المسافة إلى الكعبة: " + Ui.ar("4,794") + " كم"));
        assertTrue(shown, shown.contains("جهاز بلا حساس بوصلة"));
    }

    @Test public void compassTurnsToTheQiblaAndWarnsOfLowAccuracy() {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Adding a rotation vector sensor makes the compass appear, asking for the phone to lie
        // flat.
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sm).addSensor(rotation);
        QiblaActivity q = Robolectric.buildActivity(QiblaActivity.class).setup().get();
        assertTrue(Views.text(q).contains("ضع الهاتف أفقياً"));
        // The phone lies flat, turned about the vertical axis so its magnetic azimuth plus the
        // declination is the qibla bearing.
        Store.Loc l = Store.loc(app);
        // The sensor reports a magnetic azimuth, so the true qibla bearing minus the local
        // declination is the reading that points at the qibla.
        double azimuth = PrayerCalc.qibla(l.lat, l.lng) - new GeomagneticField((float) l.lat, (float) l.lng, 0,
                System.currentTimeMillis()).getDeclination();
        // A turn about the z axis alone has the quaternion (0, 0, sin(θ/2), cos(θ/2)); θ is the
        // negated azimuth because a positive turn about z lowers the reported azimuth.
        double half = Math.toRadians(-azimuth) / 2;
        SensorEvent e = SensorEventBuilder.newBuilder(rotation,
                new float[]{0, 0, (float) Math.sin(half), (float) Math.cos(half)}).build();
        shadowOf(sm).sendSensorEventToListeners(e);
        // One reading moves the needle only 20% of the gap, too little to count as facing the
        // qibla.
        assertFalse(Views.text(q).contains("✓ أنت متجه نحو القبلة"));
        // The needle eases 20% of the way on each reading.
        for (int i = 0; i < 40; i++) shadowOf(sm).sendSensorEventToListeners(e);
        assertTrue(Views.text(q).contains("✓ أنت متجه نحو القبلة"));
        // A low accuracy report shows the warning and a high one clears it.
        q.onAccuracyChanged(rotation, SensorManager.SENSOR_STATUS_ACCURACY_LOW);
        assertTrue(Views.text(q).contains("دقة البوصلة منخفضة"));
        q.onAccuracyChanged(rotation, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        assertFalse(Views.text(q).contains("دقة البوصلة منخفضة"));
    }
}
