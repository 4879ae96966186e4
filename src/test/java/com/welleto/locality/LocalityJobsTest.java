/*
 * Robolectric tests that drive the join, approval, create and place-picking screens through their
 * views, dialogs and toasts, then check what landed in the database through the shared fixtures'
 * value and put. Each test starts from setUp, which resets the fixtures, empties the geocoder's
 * answer and signs in a user whose record is named "asha". The Places shadow makes every Geocoder
 * in the run return the one static list, so a test sets an address by adding to it. Map checks
 * read the target, markers and zoom that the screens leave on their mMap.
 */
package com.welleto.locality;

import static com.welleto.locality.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6-9: join a locality, wait for the admin, create a locality, pick its place. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocalityJobsTest.Places.class)
public class LocalityJobsTest {

    /** The geocoding service's answer for any place (Robolectric's own is per Geocoder object). */
    @Implements(Geocoder.class)
    public static class Places {
        /**
         * Static and shared by every Geocoder in the run; setUp swaps in a fresh list so an
         * address added by one test never reaches the next.
         */
        static List<Address> found = new ArrayList<>();

        /**
         * Ignores the coordinates and the maximum and always returns the current list, which is
         * empty unless a test has added to it.
         */
        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            return found;
        }
    }

    /**
     * Id of the signed-in user from setUp; every request, member and user-record path below is
     * built from it.
     */
    private String uid;

    @Before
    public void setUp() {
        // Reset comes first so that the sign-in and the record written next are the only user data
        // present.
        reset();
        Places.found = new ArrayList<>();
        uid = signedIn("asha@mail.com", "password1", true);
        record(uid, "asha", "asha@mail.com", "null", 0);
    }

    /**
     * A ListView has no child rows until it is measured and laid out, so an exact 480 by 800 pass
     * is forced before reading row i; getChildAt gives null if fewer rows exist.
     */
    private static View row(ListView list, int i) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildAt(i);
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Takes the next queued start off the activity's list, so two calls return two different
     * intents, and null once none are left.
     */
    private static Intent started(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Idles after the click so listeners, posted work and database callbacks run before the test
     * asserts.
     */
    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    /**
     * With no active network info, the screens' connectivity checks see the device as offline for
     * the rest of the test.
     */
    private static void offline() {
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /**
     * The "lat" and "lan" keys are the ones the map screens read, and commit writes them before
     * the next screen opens.
     */
    private static void mapStart() {
        // as LocalSelect's fab leaves it
        RuntimeEnvironment.getApplication().getSharedPreferences("mapSelectedLocation", 0).edit()
                .putString("mapSelectedLocationlat", "28.6139").putString("mapSelectedLocationlan", "77.2090").commit();
    }

    /**
     * Requires exactly one marker, placed on the camera target, with each coordinate within 1e-9.
     */
    private static void at(GoogleMap map, double lat, double lon) {
        assertEquals(lat, map.target.latitude, 1e-9);
        assertEquals(lon, map.target.longitude, 1e-9);
        assertEquals(1, map.markers.size());
        assertEquals(lat, map.markers.get(0).position.latitude, 1e-9);
        assertEquals(lon, map.markers.get(0).position.longitude, 1e-9);
    }

    // Job 6
    @Test
    public void joinLocality() {
        // A brief holds the locality's place, which fills the second text of the row.
        put("localBrief/Green Park", "hauz khas, new delhi");
        LocalSelect select = open(LocalSelect.class);
        View first = row((ListView) select.findViewById(R.id.list), 0);
        assertEquals("Green Park", ((TextView) first.findViewById(R.id.nameLocal)).getText().toString());
        assertEquals("hauz khas, new delhi", ((TextView) first.findViewById(R.id.placeLocal)).getText().toString());

        // Tapping a row opens the house-number dialog; submitting it empty must toast, keep the
        // dialog open and write nothing under localAll.
        first.performClick();
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        d.findViewById(R.id.submit).performClick();
        idle();
        assertEquals("No field must be empty!", ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        assertNull(value("localAll"));

        ((EditText) d.findViewById(R.id.houseNumber)).setText("12B");
        // "12B" is stored as "12b" in both the request and the user record, so the house number is
        // lower-cased before it is written.
        d.findViewById(R.id.submit).performClick();
        idle();
        assertFalse(d.isShowing());
        String r = "localAll/Green Park/Requests/" + uid + "/";
        assertEquals("asha", value(r + "Name"));
        assertEquals("12b", value(r + "Address"));
        assertEquals(uid, value(r + "Id"));
        assertEquals("12b", value("userDetails/" + uid + "/House Number"));
        assertEquals("Green Park", value("userDetails/" + uid + "/TempLocality"));
        // A filed request sends the user to the waiting screen and closes the list.
        assertEquals("LocalVerification", next(select));
        assertTrue(select.isFinishing());
    }

    @Test
    public void joinLocalityNameLate() {
        // the localities arrive before the user's name
        put("userDetails/" + uid + "/Name", null);
        put("localBrief/Green Park", "hauz khas, new delhi");
        LocalSelect select = open(LocalSelect.class);
        // The name arrives only after the screen has opened; idle delivers it, and the request
        // filed afterwards must still carry it.
        put("userDetails/" + uid + "/Name", "asha");
        idle();
        row((ListView) select.findViewById(R.id.list), 0).performClick();
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.houseNumber)).setText("12B");
        d.findViewById(R.id.submit).performClick();
        idle();
        assertEquals("asha", value("localAll/Green Park/Requests/" + uid + "/Name"));
    }

    /** The request as LocalityListAdapter files it; the admin's screen opens its JoinRequests and answers. */
    private LocalVerification waiting(int answer) {
        // Writes the same five values that joinLocality checks, so the waiting screen starts
        // exactly where a real join leaves it.
        String r = "localAll/Green Park/Requests/" + uid + "/";
        put(r + "Name", "asha");
        put(r + "Address", "12b");
        put(r + "Id", uid);
        put("userDetails/" + uid + "/House Number", "12b");
        put("userDetails/" + uid + "/TempLocality", "Green Park");
        LocalVerification wait = open(LocalVerification.class);
        assertEquals("Your request to join Green Park is waiting for its admin's approval.",
                ((TextView) wait.findViewById(R.id.waitText)).getText().toString());
        // While the request is still pending, the waiting screen must not move on.
        assertNull(next(wait));

        // MainActivity keeps the admin's locality lower-cased, as create_local stores it
        RuntimeEnvironment.getApplication().getSharedPreferences("LocalityInfo", 0).edit().putString("Locality", "green park").commit();
        // The node is "Green Park" but the admin's stored name is "green park", so the test
        // expects JoinRequests to reach the request from the lower-cased name.
        JoinRequests admin = open(JoinRequests.class);
        View req = row((ListView) admin.findViewById(R.id.listServices), 0);
        assertEquals("asha", ((TextView) req.findViewById(R.id.nameLocal)).getText().toString());
        req.performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(answer).performClick();
        idle();
        assertNull(value("localAll/Green Park/Requests"));
        return wait;
    }

    // Job 7
    @Test
    public void approvalAccepted() {
        // Accepting moves TempLocality into Locality and copies the request's id, name and address
        // under Members.
        LocalVerification wait = waiting(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Green Park", value("userDetails/" + uid + "/Locality"));
        assertNull(value("userDetails/" + uid + "/TempLocality"));
        String m = "localAll/Green Park/Members/" + uid + "/";
        assertEquals(uid, value(m + "Id"));
        assertEquals("asha", value(m + "Name"));
        assertEquals("12b", value(m + "Address"));
        assertEquals("MainActivity", next(wait));
        assertTrue(wait.isFinishing());
    }

    @Test
    public void approvalRefused() {
        LocalVerification wait = waiting(DialogInterface.BUTTON_NEGATIVE);
        // Refusal leaves the number 0 in TempLocality; reading it through Number avoids depending
        // on whether the store returns an Integer or a Long.
        assertEquals(0, ((Number) value("userDetails/" + uid + "/TempLocality")).intValue());
        assertNull(value("userDetails/" + uid + "/Locality"));
        assertNull(value("localAll/Green Park/Members"));
        assertEquals("LocalSelect", next(wait));
        assertTrue(wait.isFinishing());
    }

    // Job 8
    @Test
    public void createLocality() {
        // No mapStart here: the fab itself must leave the starting place that the create screen's
        // map opens on.
        LocalSelect select = open(LocalSelect.class);
        click(select, R.id.fab);
        Intent i = started(select);
        assertEquals(create_local.class.getName(), i.getComponent().getClassName());
        create_local c = open(create_local.class, i);
        at(c.mMap, 28.6139, 77.2090);

        type(c, R.id.local_name, "green park"); // stored as the other screens read it
        type(c, R.id.address, "Hauz Khas, New Delhi");
        type(c, R.id.hsnum, "12B");
        type(c, R.id.adminUsername, "boss");
        type(c, R.id.adminPass, "secret123");
        click(c, R.id.addLocal);

        // The node and the brief use the title-cased name, while the user record keeps "green
        // park" as it was typed; address and house number are lower-cased.
        String l = "localAll/Green Park/";
        assertEquals(uid, value(l + "Members/" + uid + "/Id"));
        assertEquals("asha", value(l + "Members/" + uid + "/Name"));
        assertEquals("12b", value(l + "Members/" + uid + "/Address"));
        assertEquals("hauz khas, new delhi", value(l + "Location"));
        assertEquals("secret123", value(l + "Admin Panel/Credentials/Password"));
        assertEquals("boss", value(l + "Admin Panel/Credentials/Username"));
        assertEquals(uid, value(l + "Created By"));
        assertEquals("hauz khas, new delhi", value("localBrief/Green Park"));
        assertEquals("green park", value("userDetails/" + uid + "/Locality"));
        assertNull(value("userDetails/" + uid + "/TempLocality"));
        assertEquals("12b", value("userDetails/" + uid + "/House Number"));
        assertEquals("MainActivity", next(c));
        assertTrue(c.isFinishing());

        // deleted later, as the admin's member list deletes it, the locality stays deleted
        put("userDetails/" + uid + "/Locality", "null");
        // After the admin deletes the locality, idle lets any listener still attached run, and the
        // node must stay deleted rather than be rewritten.
        put("localAll/Green Park", null);
        idle();
        assertNull(value("localAll/Green Park"));
    }

    @Test
    public void createLocalityCommaValues() {
        // the user's record holds a house number with a comma, as a join request may leave it
        put("userDetails/" + uid + "/House Number", "12, block b");
        // The house-number field also holds a comma, so both the stored and the typed values carry
        // one.
        mapStart();
        create_local c = open(create_local.class);
        type(c, R.id.local_name, "Green Park");
        type(c, R.id.address, "Hauz Khas, New Delhi");
        type(c, R.id.hsnum, "12, Block B");
        type(c, R.id.adminUsername, "boss");
        type(c, R.id.adminPass, "secret123");
        click(c, R.id.addLocal);
        // The member entry must still be written with the user's name despite those commas.
        assertEquals("asha", value("localAll/Green Park/Members/" + uid + "/Name"));
    }

    @Test
    public void createLocalityChecks() {
        mapStart();
        create_local c = open(create_local.class);
        // Each row lists the five field values in the order of ids, then the toast it must give;
        // the first five blank one field each, and the last gives a seven-character password.
        String[][] cases = {
                {"", "Addr", "1", "boss", "secret123", "No field must be empty!"},
                {"Green Park", "", "1", "boss", "secret123", "No field must be empty!"},
                {"Green Park", "Addr", "", "boss", "secret123", "No field must be empty!"},
                {"Green Park", "Addr", "1", "", "secret123", "No field must be empty!"},
                {"Green Park", "Addr", "1", "boss", "", "No field must be empty!"},
                {"Green Park", "Addr", "1", "boss", "secret1", "Password must have at least 8 characters"}};
        int[] ids = {R.id.local_name, R.id.address, R.id.hsnum, R.id.adminUsername, R.id.adminPass};
        for (String[] k : cases) {
            // All five fields are retyped for every case, so no value carries over from the
            // previous one.
            for (int f = 0; f < ids.length; f++) type(c, ids[f], k[f]);
            click(c, R.id.addLocal);
            assertEquals(k[5], ShadowToast.getTextOfLatestToast());
            // A rejected submit must leave the button enabled so the user can try again.
            assertTrue(c.findViewById(R.id.addLocal).isEnabled());
        }
        assertNull(value("localAll"));
        assertNull(value("localBrief"));
        assertNull(next(c));

        // The name already exists as "Oak Row"; typing "oak row" must still count as taken and
        // must leave the existing entry untouched.
        put("localAll/Oak Row/Created By", "someone");
        String[] taken = {"oak row", "Addr", "1", "boss", "secret123"};
        for (int f = 0; f < ids.length; f++) type(c, ids[f], taken[f]);
        click(c, R.id.addLocal);
        assertEquals("This name has been taken", ShadowToast.getTextOfLatestToast());
        assertEquals("someone", value("localAll/Oak Row/Created By"));
        assertNull(value("localBrief"));

        offline();
        // Only the password is retyped; the other four fields keep the values from the taken
        // attempt.
        type(c, R.id.adminPass, "secret123");
        click(c, R.id.addLocal);
        assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());
        assertNull(value("localBrief"));
        assertNull(next(c));

        // Offline, the list's fab refuses with a toast, and both the create screen and the picker,
        // if opened anyway, send the user back to LocalSelect.
        LocalSelect select = open(LocalSelect.class);
        click(select, R.id.fab);
        assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());
        assertNull(next(select));
        create_local off = open(create_local.class);
        assertEquals("LocalSelect", next(off));
        assertTrue(off.isFinishing());
        LocationPicker p = open(LocationPicker.class);
        assertEquals("LocalSelect", next(p));
    }

    // Job 9
    @Test
    public void pickPlace() {
        mapStart();
        create_local c = open(create_local.class);
        // The place selector starts the picker, which opens on the saved place at zoom 10.
        click(c, R.id.locationSelector);
        Intent i = started(c);
        assertEquals(LocationPicker.class.getName(), i.getComponent().getClassName());
        LocationPicker p = open(LocationPicker.class, i);
        at(p.mMap, 28.6139, 77.2090);
        assertEquals(10f, p.mMap.zoom, 0f);

        // With fine location granted and a last known GPS fix set, the current-location button
        // moves the map and its marker to that fix.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.5034);
        here.setLongitude(-0.1276);
        shadowOf((LocationManager) p.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        click(p, R.id.getCurrentLocation);
        at(p.mMap, 51.5034, -0.1276);

        Address a = new Address(Locale.UK);
        a.setAddressLine(0, "10 Downing St");
        a.setSubLocality("Westminster");
        a.setLocality("London");
        a.setAdminArea("England");
        a.setCountryName("United Kingdom");
        // Added to the shared list, so whatever coordinates the picker asks about, the geocoder
        // answers with this address.
        Places.found.add(a);
        // Confirming starts create_local and closes the picker.
        click(p, R.id.location_confirm);
        i = started(p);
        assertEquals(create_local.class.getName(), i.getComponent().getClassName());
        assertTrue(p.isFinishing());
        create_local back = open(create_local.class, i);
        at(back.mMap, 51.5034, -0.1276);
        assertEquals(15f, back.mMap.zoom, 0f);
        // The address field joins the address line, sub-locality, locality and admin area with ",
        // ", while the country goes to the spinner instead; the map comes back at zoom 15.
        assertEquals("10 Downing St, Westminster, London, England", ((EditText) back.findViewById(R.id.address)).getText().toString());
        assertEquals("United Kingdom", ((Spinner) back.findViewById(R.id.country_drop)).getSelectedItem());
    }

    @Test
    public void pickPlaceBranches() {
        mapStart();
        LocationPicker p = open(LocationPicker.class);
        LocationManager lm = (LocationManager) p.getSystemService(Context.LOCATION_SERVICE);
        // Only a network fix is set here, which the picker must find once coarse permission is
        // granted.
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(19.076);
        here.setLongitude(72.8777);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);

        // no permission: the app's settings page, then the system's question; the map stays
        click(p, R.id.getCurrentLocation);
        // The first queued start is the permission request, consumed here so that the next one is
        // the settings page.
        started(p); // the system's permission question
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started(p).getAction());
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(p).getLastRequestedPermission().requestedPermissions[0]);
        // once refused, the question comes with its reason
        shadowOf(p.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        click(p, R.id.getCurrentLocation);
        assertEquals("This permission is essential", ShadowToast.getTextOfLatestToast());
        at(p.mMap, 28.6139, 77.2090);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Delivers the grant straight to the callback with the request code the test passes, and
        // the map then moves to the network fix.
        p.onRequestPermissionsResult(9001, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        at(p.mMap, 19.076, 72.8777);

        // location services off: the dialog says so
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With both providers turned off, pressing the button shows a dialog instead of moving the
        // map.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        click(p, R.id.getCurrentLocation);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals("Location services are not available", ((TextView) d.findViewById(android.R.id.message)).getText().toString());

        // dragging the pin moves the place to where it was dropped
        p.marker.position = new LatLng(12.9716, 77.5946);
        // Calls the drag-end listener directly with the moved marker; the map follows, and the
        // latitude is saved as the string "12.9716".
        p.mMap.dragListener.onMarkerDragEnd(p.marker);
        at(p.mMap, 12.9716, 77.5946);
        assertEquals("12.9716", p.getSharedPreferences("mapSelectedLocation", 0).getString("mapSelectedLocationlat", ""));

        // Back from the picker returns to the create screen.
        p.onBackPressed();
        assertEquals("create_local", next(p));
    }

    @Test
    public void pickPlaceEarly() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // current location pressed before the map is ready: nothing happens yet
        LocationPicker p = Robolectric.buildActivity(LocationPicker.class).create().get();
        p.findViewById(R.id.getCurrentLocation).performClick();
        // first opening, no place saved yet: the map starts where LocalSelect starts it
        idle();
        // Once idle lets the map finish, it stands on the default place, so the early click
        // changed nothing.
        at(p.mMap, 28.6139, 77.2090);
    }
}
