/*
 * Drives the admin and manager screens under Robolectric against the Firebase database, asserting
 * on both the stored paths and what the screens show. setUp seeds one locality keyed "Green Park"
 * whose creator is its only member and its admin, and stores its name in lower case in the
 * LocalityInfo preferences, so every tool has to map that saved name to the stored key. Each test
 * opens a screen with Fixtures.open and acts through helpers that click and then idle the main
 * Looper. It reads toasts and the latest dialog, and checks the launched screen with
 * Fixtures.next, which consumes that launch. The manager tests use the ManagerLocalityInfo
 * preferences and an anonymous or signed-out session instead.
 */
package com.welleto.locality;

import static com.welleto.locality.Fixtures.idle;
import static com.welleto.locality.Fixtures.next;
import static com.welleto.locality.Fixtures.open;
import static com.welleto.locality.Fixtures.put;
import static com.welleto.locality.Fixtures.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 19-26: the admin's login and panel, its tools, and the services manager. */
@RunWith(RobolectricTestRunner.class)
public class AdminJobsTest {
    /**
     * Database path of the seeded locality. The key is title-cased while the preferences hold the
     * lower-case name, and the tests with extra spaces expect this same key to be found.
     */
    private static final String L = "localAll/Green Park/";
    /**
     * Uid of the admin account created in setUp; it stays the current user for the admin tests.
     */
    private String ann;

    @Before
    public void setUp() {
        // Clears auth, database and storage first so no account or path from an earlier test
        // survives.
        Fixtures.reset();
        // Creates the admin account before the records that name its uid.
        ann = user("ann@mail.example", "ann admin");
        // What create_local writes for "Green Park"
        put(L + "Members/" + ann + "/Name", "ann admin");
        put(L + "Members/" + ann + "/Id", ann);
        put(L + "Members/" + ann + "/Address", "12b");
        put(L + "Location", "1 park road, delhi");
        put(L + "Admin Panel/Credentials/Password", "adminpass1");
        put(L + "Admin Panel/Credentials/Username", "boss");
        put(L + "Created By", ann);
        // The admin's own userDetails point at the locality by its lower-case name, unlike the
        // Members path, which uses the stored key.
        put("userDetails/" + ann + "/Locality", "green park");
        // Writing null removes the node, so the admin has no pending join request.
        put("userDetails/" + ann + "/TempLocality", null);
        put("userDetails/" + ann + "/House Number", "12b");
        put("localBrief/Green Park", "1 park road, delhi");
        // Runs pending main-Looper work so the writes are handled before any screen is opened.
        idle();
        // MainActivity keeps the user's locality here
        prefs("LocalityInfo").edit().putString("Locality", "green park").commit();
    }

    /** An account with the record CreateAccount writes; the admin stays signed in. */
    private static String user(String email, String name) {
        // Creating the account also signs it in, so its uid can be read; the true flag also runs
        // the mail verification.
        String uid = Fixtures.signedIn(email, "password1", true);
        // Locality is the string "null" and TempLocality is 0, the same pair the removal tests
        // expect for an account that belongs to no locality.
        Fixtures.record(uid, name, email, "null", 0);
        // Signs the admin back in, because creating another account made that account the current
        // user; for the admin's own call this only repeats the sign-in.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("ann@mail.example", "password1");
        idle();
        return uid;
    }

    private static android.content.SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
    }

    /**
     * Writes one service keyed by its job name. Availability is stored as an int: the manager
     * tests expect 0 to show as "Available" and 1 as "Not Available".
     */
    private static void service(String job, String name, int availability) {
        put(L + "Services/" + job + "/Job", job);
        put(L + "Services/" + job + "/Name", name);
        put(L + "Services/" + job + "/Availability", availability);
        put(L + "Services/" + job + "/Phone Number", "98765");
    }

    private static ConnectivityManager net() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * The most recently shown dialog, which may already be dismissed; the tests read it right
     * after the click that opened it.
     */
    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static void type(Dialog d, int id, String text) {
        ((EditText) d.findViewById(id)).setText(text);
    }

    /**
     * Idles after the click so that the toasts, dialogs, writes and started screens from the
     * handler are in place before any assertion.
     */
    private static void click(View v) {
        v.performClick();
        idle();
    }

    /**
     * button is a DialogInterface constant such as BUTTON_POSITIVE; the cast needs the latest
     * dialog to be a support AlertDialog.
     */
    private static void answer(int button) {
        click(((AlertDialog) dialog()).getButton(button));
    }

    /**
     * android.R.id.message is the TextView in which an AlertDialog shows its message.
     */
    private static String message() {
        return String.valueOf(((TextView) dialog().findViewById(android.R.id.message)).getText());
    }

    /**
     * Only the newest toast; ShadowToast.showedToast is used where an earlier toast has to be
     * checked.
     */
    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static String text(Activity a, int id) {
        return String.valueOf(((TextView) a.findViewById(id)).getText());
    }

    private static boolean shows(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The texts a view shows, "|" between them. */
    private static String texts(View v) {
        // EditText and Button are TextViews too, so their text counts, while other leaves such as
        // images add nothing. A row with a name view and a job view gives "name|job|", and the
        // trailing bar lets row tell one name from a longer name that starts with it.
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder all = new StringBuilder();
        if (v instanceof ViewGroup) {
            // Depth-first in child order, so the joined texts follow the order of the views in the
            // row.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return all.toString();
    }

    /** The list laid out on a phone-sized screen. */
    private static ListView list(Activity a, int id) {
        ListView list = a.findViewById(id);
        // A ListView builds row views only during layout, and only for the rows that fit. Without
        // this fixed 1080 by 1920 measure and layout it has no children to inspect.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static View row(Activity a, int id, String text) {
        ListView list = list(a, id);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Matches the text plus "|", so a row is found by one whole text in it and not by a
            // prefix; the first match wins.
            if (texts(list.getChildAt(i)).contains(text + "|")) return list.getChildAt(i);
        }
        // Lists the texts of every row so that a failing test shows what the list did hold.
        throw new AssertionError("no row " + text + " in " + texts(list));
    }

    private static Dialog adminDialog(MainActivity main) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Calls the drawer handler directly with the admin item instead of opening the drawer; the
        // admin login dialog is then the latest dialog.
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.admin));
        idle();
        return dialog();
    }

    // 19
    @Test
    public void adminLogsInFromTheDrawer() {
        MainActivity main = open(MainActivity.class);
        Dialog d = adminDialog(main);
        type(d, R.id.username, "boss");
        type(d, R.id.userPass, "adminpass1");
        click(d.findViewById(R.id.login));
        // The typed pair matches the seeded Admin Panel credentials, so the admin panel is the
        // screen launched.
        assertEquals("adminPanel", next(main));
    }

    @Test
    public void adminLoginRefusesOfflineAndWrongPassword() {
        MainActivity main = open(MainActivity.class);
        Dialog d = adminDialog(main);
        // Keeps the live network info so that connectivity can be restored for the second attempt.
        NetworkInfo up = net().getActiveNetworkInfo();
        // Leaves no active network, so the screen counts as offline.
        shadowOf(net()).setActiveNetworkInfo(null);
        // The fields are left empty: offline, the attempt is refused with the network toast rather
        // than a credentials message.
        click(d.findViewById(R.id.login));
        assertEquals("No Internet Connection", toast());
        // A refused attempt dismisses the dialog, so the next attempt needs a fresh one from the
        // drawer.
        assertFalse(d.isShowing());
        shadowOf(net()).setActiveNetworkInfo(up);
        d = adminDialog(main);
        type(d, R.id.username, "boss");
        type(d, R.id.userPass, "adminpass2");
        click(d.findViewById(R.id.login));
        assertEquals("Invalid Authentication", toast());
        assertFalse(d.isShowing());
        // Neither refused attempt launched a screen.
        assertNull(next(main));
    }

    // 20
    @Test
    public void adminSetsUpTheManager() {
        adminPanel panel = open(adminPanel.class);
        // No Manager Panel node exists yet, so the panel offers set-up.
        assertEquals("Set-up Manager", text(panel, R.id.mgText));
        // Here the sign_out view opens the manager set-up dialog.
        click(panel.findViewById(R.id.sign_out));
        Dialog d = dialog();
        type(d, R.id.username, "mgr");
        // A five-character password is under the eight-character minimum. The refusal writes
        // nothing and keeps the dialog open for the next try.
        type(d, R.id.userPass, "short");
        click(d.findViewById(R.id.login));
        assertEquals("Password must have atleast 8 characters", toast());
        assertNull(value(L + "Manager Panel"));
        type(d, R.id.userPass, "mgrpass12");
        click(d.findViewById(R.id.login));
        assertEquals("mgr", value(L + "Manager Panel/Credentials/Username"));
        assertEquals("mgrpass12", value(L + "Manager Panel/Credentials/Password"));
        assertFalse(d.isShowing());
        // The label follows the new node without the panel being reopened.
        assertEquals("Manager Credentials", text(panel, R.id.mgText));
    }

    @Test
    public void adminChangesTheManagerPassword() {
        // The credentials exist before the panel opens, so it shows the manager label from the
        // start.
        put(L + "Manager Panel/Credentials/Username", "mgr");
        put(L + "Manager Panel/Credentials/Password", "mgrpass12");
        adminPanel panel = open(adminPanel.class);
        assertEquals("Manager Credentials", text(panel, R.id.mgText));
        // sign_outImg opens a check of the manager credentials; a wrong password closes it with
        // the refusal toast.
        click(panel.findViewById(R.id.sign_outImg));
        Dialog d = dialog();
        type(d, R.id.username, "mgr");
        type(d, R.id.userPass, "mgrpass00");
        click(d.findViewById(R.id.login));
        assertEquals("Invalid Authentication", toast());
        assertFalse(d.isShowing());
        // sign_out now opens the password change dialog, which asks for the current password and a
        // new one.
        click(panel.findViewById(R.id.sign_out));
        d = dialog();
        type(d, R.id.username, "mgr");
        type(d, R.id.userPass, "mgrpass12");
        // A three-character new password is refused with the same minimum as set-up, and the
        // dialog stays open.
        type(d, R.id.userPassNew, "new");
        click(d.findViewById(R.id.login));
        assertEquals("Password must have atleast 8 characters", toast());
        type(d, R.id.userPassNew, "newpass123");
        click(d.findViewById(R.id.login));
        assertEquals("newpass123", value(L + "Manager Panel/Credentials/Password"));
        assertFalse(d.isShowing());
        // showedToast searches every toast of the test while toast reads only the newest, so
        // together they confirm the success message came last.
        assertTrue(ShadowToast.showedToast("Password changed successfully"));
        assertEquals("Password changed successfully", toast());
    }

    @Test
    public void credentialsWithCommasAndEqualsSignsMatch() {
        put(L + "Manager Panel/Credentials/Username", "mgr");
        // The stored passwords hold commas, equals signs and a trailing space, and each login
        // below must match them character for character.
        put(L + "Manager Panel/Credentials/Password", "mgr,pass=12");
        put(L + "Admin Panel/Credentials/Password", "admin, pass=1 ");
        MainActivity main = open(MainActivity.class);
        Dialog d = adminDialog(main);
        type(d, R.id.username, "boss");
        type(d, R.id.userPass, "admin, pass=1 ");
        click(d.findViewById(R.id.login));
        assertEquals("adminPanel", next(main));
        adminPanel panel = open(adminPanel.class);
        assertEquals("Manager Credentials", text(panel, R.id.mgText));
        click(panel.findViewById(R.id.sign_out));
        d = dialog();
        type(d, R.id.username, "mgr");
        type(d, R.id.userPass, "mgr,pass=12");
        type(d, R.id.userPassNew, "newpass123");
        click(d.findViewById(R.id.login));
        assertEquals("newpass123", value(L + "Manager Panel/Credentials/Password"));
        // The delete view opens the admin password change, which is checked against the stored
        // admin credentials.
        click(panel.findViewById(R.id.delete));
        d = dialog();
        type(d, R.id.username, "boss");
        type(d, R.id.userPass, "admin, pass=1 ");
        type(d, R.id.userPassNew, "adminpass2");
        click(d.findViewById(R.id.login));
        assertEquals("adminpass2", value(L + "Admin Panel/Credentials/Password"));
    }

    @Test
    public void adminChangesTheAdminPassword() {
        MainActivity main = open(MainActivity.class);
        Dialog d = adminDialog(main);
        type(d, R.id.username, "boss");
        type(d, R.id.userPass, "adminpass1");
        click(d.findViewById(R.id.login));
        // Opens the panel with the very intent MainActivity started, so whatever that intent
        // carries reaches the panel.
        adminPanel panel = open(adminPanel.class, shadowOf(main).getNextStartedActivity());
        click(panel.findViewById(R.id.delete));
        d = dialog();
        type(d, R.id.username, "boss");
        type(d, R.id.userPass, "adminpass1");
        type(d, R.id.userPassNew, "adminpass2");
        click(d.findViewById(R.id.login));
        assertEquals("adminpass2", value(L + "Admin Panel/Credentials/Password"));
        assertFalse(d.isShowing());
        assertTrue(ShadowToast.showedToast("Password changed successfully"));
        assertEquals("Password changed successfully", toast());
    }

    @Test
    public void panelOpensEachToolAndBackTwiceLeaves() {
        adminPanel panel = open(adminPanel.class);
        // Each tool click starts one screen, and next consumes it, so every check sees only the
        // latest launch.
        click(panel.findViewById(R.id.services));
        assertEquals("ServicesAdminEdit", next(panel));
        click(panel.findViewById(R.id.membersImg));
        assertEquals("Admin_All_Member", next(panel));
        click(panel.findViewById(R.id.requests));
        assertEquals("JoinRequests", next(panel));
        click(panel.findViewById(R.id.posts));
        assertEquals("AbuseReportsAdminPanel", next(panel));
        // The first back press only warns and starts nothing.
        panel.onBackPressed();
        assertEquals("Click BACK again to Sign Out", toast());
        assertNull(next(panel));
        // The second press returns to MainActivity and removes the saved locality name.
        panel.onBackPressed();
        assertEquals("MainActivity", next(panel));
        assertFalse(prefs("LocalityInfo").contains("Locality"));
    }

    // 21
    @Test
    public void adminAddsAService() {
        ServicesAdminEdit edit = open(ServicesAdminEdit.class);
        // With no Services node, the empty-state view shows.
        assertTrue(shows(edit, R.id.NoResult));
        click(edit.findViewById(R.id.fab));
        Dialog d = dialog();
        type(d, R.id.serviceName, "Ravi");
        // Only the name is filled, so the empty-field check refuses the add.
        click(d.findViewById(R.id.ok));
        assertEquals("No field must be empty", toast());
        type(d, R.id.serviceType, "Plumber");
        type(d, R.id.serviceNum, "98765");
        click(d.findViewById(R.id.ok));
        // The service type becomes the record's key under Services.
        assertEquals("Ravi", value(L + "Services/Plumber/Name"));
        assertEquals("Plumber", value(L + "Services/Plumber/Job"));
        assertEquals("98765", value(L + "Services/Plumber/Phone Number"));
        // A new service starts with the int 0, which the manager list shows as "Available".
        assertEquals(0, value(L + "Services/Plumber/Availability"));
        assertFalse(d.isShowing());
        // Each row shows the name and then the type.
        assertTrue(texts(list(edit, R.id.listServices)).contains("Ravi|Plumber|"));
    }

    @Test
    public void addingAServiceTwiceKeepsTheFirst() {
        service("Plumber", "Ravi", 1);
        service("Electrician", "Sam", 0);
        ServicesAdminEdit edit = open(ServicesAdminEdit.class);
        click(edit.findViewById(R.id.fab));
        Dialog d = dialog();
        type(d, R.id.serviceName, "Other");
        type(d, R.id.serviceType, "Plumber");
        type(d, R.id.serviceNum, "11111");
        // The typed type equals an existing key, so the add is refused and the stored name and
        // availability stay unchanged.
        click(d.findViewById(R.id.ok));
        assertEquals("Service Already exists", toast());
        assertEquals("Ravi", value(L + "Services/Plumber/Name"));
        assertEquals(1, value(L + "Services/Plumber/Availability"));
    }

    @Test
    public void addingAServiceBesideACommaNameRefusesASlashType() {
        // An existing name that contains a comma must still be listed intact beside the new
        // service.
        service("Plumber", "Ravi, Sons", 1);
        ServicesAdminEdit edit = open(ServicesAdminEdit.class);
        click(edit.findViewById(R.id.fab));
        Dialog d = dialog();
        type(d, R.id.serviceName, "Sam");
        // Database keys cannot contain . # $ [ ] or /, and the type is used as a key, so a type
        // with a slash is refused.
        type(d, R.id.serviceType, "A/C Repair");
        type(d, R.id.serviceNum, "11111");
        click(d.findViewById(R.id.ok));
        assertEquals("Service type must not contain . # $ [ ] /", toast());
        // Spaces are allowed in a key, so this type is stored as typed.
        type(d, R.id.serviceType, "AC Repair");
        click(d.findViewById(R.id.ok));
        assertEquals("Sam", value(L + "Services/AC Repair/Name"));
        assertTrue(texts(list(edit, R.id.listServices)).contains("Ravi, Sons|Plumber|"));
    }

    @Test
    public void adminEditsAndDeletesAService() {
        service("Plumber", "Ravi", 1);
        ServicesAdminEdit edit = open(ServicesAdminEdit.class);
        // Clicking a row opens the edit dialog, filled with that service's fields.
        click(row(edit, R.id.listServices, "Ravi"));
        Dialog d = dialog();
        assertEquals("Plumber", String.valueOf(((EditText) d.findViewById(R.id.serviceType)).getText()));
        // Only the name changes, so the record is updated under the same key.
        type(d, R.id.serviceName, "Ravi K");
        click(d.findViewById(R.id.ok));
        assertEquals("Ravi K", value(L + "Services/Plumber/Name"));
        click(row(edit, R.id.listServices, "Ravi K"));
        d = dialog();
        // Changing the type moves the record. The old key is removed, and the name and
        // availability appear under the new key, with availability read back as the string "1".
        type(d, R.id.serviceType, "Carpenter");
        click(d.findViewById(R.id.ok));
        assertNull(value(L + "Services/Plumber"));
        assertEquals("Ravi K", value(L + "Services/Carpenter/Name"));
        assertEquals("1", value(L + "Services/Carpenter/Availability"));
        click(row(edit, R.id.listServices, "Carpenter"));
        // The dialog's delete view removes the service. With none left, the Services node is gone
        // and the empty-state view returns.
        click(dialog().findViewById(R.id.delete));
        assertNull(value(L + "Services"));
        assertTrue(shows(edit, R.id.NoResult));
    }

    @Test
    public void aServiceRetypedInLowerCaseStaysOneRecord() {
        service("Plumber", "Ravi", 1);
        ServicesAdminEdit edit = open(ServicesAdminEdit.class);
        click(row(edit, R.id.listServices, "Ravi"));
        Dialog d = dialog();
        // An emptied type is refused, like an empty field when adding.
        type(d, R.id.serviceType, "");
        click(d.findViewById(R.id.ok));
        assertEquals("No field must be empty", toast());
        // A slash is refused on edit just as on add.
        type(d, R.id.serviceType, "a/c");
        click(d.findViewById(R.id.ok));
        assertEquals("Service type must not contain . # $ [ ] /", toast());
        // The two spaces are kept as typed, and Services ends with only this one key, so the
        // retyped service replaced the old record rather than adding a second one.
        type(d, R.id.serviceType, "water  man");
        click(d.findViewById(R.id.ok));
        assertEquals(java.util.Collections.singleton("water  man"), ((java.util.Map<?, ?>) value(L + "Services")).keySet());
        assertEquals("1", value(L + "Services/water  man/Availability"));
        assertEquals("Ravi", value(L + "Services/water  man/Name"));
        click(row(edit, R.id.listServices, "water  man"));
        click(dialog().findViewById(R.id.delete));
        assertNull(value(L + "Services"));
    }

    // 22
    @Test
    public void adminRemovesAMember() {
        // A second account, made a member of the locality below; user signs the admin back in.
        String bob = user("bob@mail.example", "bob b");
        put(L + "Members/" + bob + "/Name", "bob b");
        put(L + "Members/" + bob + "/Id", bob);
        put(L + "Members/" + bob + "/Address", "7a");
        put("userDetails/" + bob + "/Locality", "Green Park");
        Admin_All_Member members = open(Admin_All_Member.class);
        // A member row shows the name and then the address.
        assertTrue(texts(list(members, R.id.listServices)).contains("ann admin|12b|"));
        click(row(members, R.id.listServices, "bob b"));
        // Clicking another member's row asks whether to remove that member.
        assertEquals("Sure you want to remove this member?\nThis action cannot be undone", message());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertNull(value(L + "Members/" + bob));
        // Removal sets the member's TempLocality to 0 and Locality to the string "null", the pair
        // for an account in no locality.
        assertEquals(0, value("userDetails/" + bob + "/TempLocality"));
        assertEquals("null", value("userDetails/" + bob + "/Locality"));
        // Exact equality shows that the admin's row is the only one left.
        assertEquals("ann admin|12b|", texts(list(members, R.id.listServices)));
    }

    @Test
    public void adminDeletesTheLocalityOnlyOnYes() {
        Admin_All_Member members = open(Admin_All_Member.class);
        // Clicking the admin's own row asks instead to delete the whole locality. No leaves all
        // data in place, which the admin password check confirms.
        click(row(members, R.id.listServices, "ann admin"));
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("adminpass1", value(L + "Admin Panel/Credentials/Password"));
        click(row(members, R.id.listServices, "ann admin"));
        assertEquals("This will delete your locality permanently!\nThis action cannot be undone", message());
        answer(DialogInterface.BUTTON_POSITIVE);
        // Yes removes the locality and its brief entry and resets the admin's locality fields to
        // the no-locality pair.
        assertNull(value("localAll/Green Park"));
        assertNull(value("localBrief/Green Park"));
        assertEquals("null", value("userDetails/" + ann + "/Locality"));
        assertEquals(0, value("userDetails/" + ann + "/TempLocality"));
    }

    // 23
    private String request() {
        // Seeds a pending join request by a second account and returns that account's uid, which
        // is also the request's key.
        String bob = user("bob@mail.example", "bob b");
        // What LocalityListAdapter writes
        put(L + "Requests/" + bob + "/Name", "bob b");
        put(L + "Requests/" + bob + "/Address", "7a");
        put(L + "Requests/" + bob + "/Id", bob);
        put("userDetails/" + bob + "/House Number", "7a");
        // TempLocality names the locality key the request is waiting on.
        put("userDetails/" + bob + "/TempLocality", "Green Park");
        return bob;
    }

    @Test
    public void adminAcceptsAJoinRequest() {
        String bob = request();
        JoinRequests requests = open(JoinRequests.class);
        click(row(requests, R.id.listServices, "bob b"));
        assertEquals("Does this person belong to your locality?", message());
        // Accepting sets Locality to the stored key, clears TempLocality, removes the now-empty
        // Requests node and copies Id, Name and Address into Members.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Green Park", value("userDetails/" + bob + "/Locality"));
        assertNull(value("userDetails/" + bob + "/TempLocality"));
        assertNull(value(L + "Requests"));
        assertTrue(shows(requests, R.id.NoResult));
        assertEquals(bob, value(L + "Members/" + bob + "/Id"));
        assertEquals("bob b", value(L + "Members/" + bob + "/Name"));
        assertEquals("7a", value(L + "Members/" + bob + "/Address"));
        // The accept path showed no error toast.
        assertFalse(ShadowToast.showedToast("Internal Error Occurred"));
    }

    @Test
    public void requestWithACommaInTheAddressIsAccepted() {
        String bob = request();
        // Only the request's Address changes, so the member address can only have come from the
        // request, comma included.
        put(L + "Requests/" + bob + "/Address", "7a, block c");
        JoinRequests requests = open(JoinRequests.class);
        click(row(requests, R.id.listServices, "7a, block c"));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("7a, block c", value(L + "Members/" + bob + "/Address"));
        assertEquals("bob b", value(L + "Members/" + bob + "/Name"));
        // The members list must show that address too; row fails if no row holds it.
        row(open(Admin_All_Member.class), R.id.listServices, "7a, block c");
    }

    @Test
    public void toolsReadALocalityTypedWithTwoSpaces() {
        String bob = request();
        // The saved name is lower case with two spaces, and each tool must still reach the records
        // under the stored key.
        prefs("LocalityInfo").edit().putString("Locality", "green  park").commit();
        assertEquals("Set-up Manager", text(open(adminPanel.class), R.id.mgText));
        JoinRequests requests = open(JoinRequests.class);
        click(row(requests, R.id.listServices, "bob b"));
        answer(DialogInterface.BUTTON_POSITIVE);
        // The accepted member lands under the stored key, which shows the requests screen resolved
        // the saved name.
        assertEquals("bob b", value(L + "Members/" + bob + "/Name"));
        assertTrue(shows(open(AbuseReportsAdminPanel.class), R.id.NoResult));
    }

    @Test
    public void adminRefusesAJoinRequest() {
        String bob = request();
        JoinRequests requests = open(JoinRequests.class);
        // The row is found by its address text alone.
        click(row(requests, R.id.listServices, "7a"));
        // Refusing resets TempLocality to 0, removes the request and adds no member.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, value("userDetails/" + bob + "/TempLocality"));
        assertNull(value(L + "Requests"));
        assertNull(value(L + "Members/" + bob));
    }

    // 24
    @Test
    public void adminReadsTheAbuseReportsOfAnIssue() {
        String bob = user("bob@mail.example", "bob b");
        put("userDetails/" + bob + "/House Number", "7a, block c");
        // What FileIssue writes, a vote and an abuse report as IssueDetailed writes them
        String i = L + "Issues/Broken Lamp/";
        // With Images 0, the detail screen is expected to hide the image container.
        put(i + "Images", 0);
        put(i + "Issue Description", "The lamp is out");
        put(i + "Issue Status", "Incomplete");
        put(i + "Issue Status Desc", "Incomplete");
        put(i + "Supporters/" + bob, 0);
        put(i + "Name", "Broken Lamp");
        put(i + "Posted By", "bob b");
        put(i + "Owner Id", bob);
        // Issue Reports starts as the string "null"; the child writes below replace it with a map
        // of reports keyed by reporter uid.
        put(i + "Issue Reports", "null");
        put(i + "Posted On", "17122026");
        // The admin's vote of -1 beside the poster's 0 is expected to read "1 Negative support".
        put(i + "Supporters/" + ann, -1);
        // The stored description holds two dollar signs, and the detail list is expected to show
        // it without them.
        put(i + "Issue Reports/" + ann + "/Description", "rude words$$, twice");
        put(i + "Issue Reports/" + ann + "/Id", ann);
        AbuseReportsAdminPanel panel = open(AbuseReportsAdminPanel.class);
        View row = row(panel, R.id.issueListing, "Broken Lamp");
        // A listing row shows the issue name, then a line with the poster and the date formatted
        // from the stored digits.
        assertEquals("Broken Lamp|Posted by bob b on 17 Dec 2026|", texts(row));
        click(row);
        // The click starts the detail screen, which is opened with that same intent so it gets
        // whatever the listing put into it.
        Intent detail = shadowOf(panel).getNextStartedActivity();
        assertEquals(AdminIssueSuperDetailed.class.getName(), detail.getComponent().getClassName());
        AdminIssueSuperDetailed issue = open(AdminIssueSuperDetailed.class, detail);
        assertEquals("Broken Lamp", text(issue, R.id.issueName));
        assertEquals("Posted by bob b on 17 Dec 2026", text(issue, R.id.issueDet));
        assertEquals("1 Negative support", text(issue, R.id.supportNumber));
        assertFalse(shows(issue, R.id.issueImageContainer1));
        assertTrue(shows(issue, R.id.abuseHead));
        // Each report row shows its description and then the reporter's name.
        assertEquals("rude words, twice|ann admin|", texts(list(issue, R.id.list)));
    }

    @Test
    public void issueWithoutReportsHasNoReportHeading() {
        String i = L + "Issues/Pothole/";
        put(i + "Images", 0);
        put(i + "Issue Description", "Deep");
        // A single vote of 0 is expected to read "0 Net Supporters".
        put(i + "Supporters/" + ann, 0);
        put(i + "Name", "Pothole");
        put(i + "Posted By", "ann admin");
        put(i + "Owner Id", ann);
        // Issue Reports stays the string "null", so no heading and an empty report list are
        // expected.
        put(i + "Issue Reports", "null");
        put(i + "Posted On", "01012026");
        AbuseReportsAdminPanel panel = open(AbuseReportsAdminPanel.class);
        click(row(panel, R.id.issueListing, "Posted by ann admin on 01 Jan 2026"));
        AdminIssueSuperDetailed issue = open(AdminIssueSuperDetailed.class, shadowOf(panel).getNextStartedActivity());
        assertEquals("0 Net Supporters", text(issue, R.id.supportNumber));
        assertFalse(shows(issue, R.id.abuseHead));
        assertEquals("", texts(list(issue, R.id.list)));
    }

    @Test
    public void abuseReportsShowNoResultWithoutIssues() {
        AbuseReportsAdminPanel panel = open(AbuseReportsAdminPanel.class);
        // With no Issues node, the empty-state view shows and the listing is hidden.
        assertTrue(shows(panel, R.id.NoResult));
        assertFalse(shows(panel, R.id.recyclerView));
    }

    // 25
    private static void manager() {
        // Seeds the manager credentials and signs out, so the manager login runs without any
        // Firebase user.
        put(L + "Manager Panel/Credentials/Username", "mgr");
        put(L + "Manager Panel/Credentials/Password", "mgrpass12");
        FirebaseAuth.getInstance().signOut();
    }

    private static void login(ManagerLogin login, String local, String user, String pass) {
        ((EditText) login.findViewById(R.id.localName)).setText(local);
        ((EditText) login.findViewById(R.id.usernameManager)).setText(user);
        ((EditText) login.findViewById(R.id.passwordManager)).setText(pass);
        // Fills the locality name, username and password, then clicks login and idles.
        click(login.findViewById(R.id.loginManager));
    }

    @Test
    public void managerLogsIn() {
        manager();
        ManagerLogin login = open(ManagerLogin.class);
        login(login, "green park", "mgr", "mgrpass12");
        assertEquals("ManagerServices", next(login));
        // The typed locality name is saved for ManagerServices to read.
        assertEquals("green park", prefs("ManagerLocalityInfo").getString("Locality", ""));
    }

    @Test
    public void managerLogsInWithTwoSpacesAndCommas() {
        manager();
        put(L + "Manager Panel/Credentials/Password", "mgr,pass=12");
        service("Plumber", "Ravi, Jr", 0);
        ManagerLogin login = open(ManagerLogin.class);
        // Two spaces in the typed locality and a comma in the password must still match.
        login(login, "green  park", "mgr", "mgr,pass=12");
        assertEquals("ManagerServices", next(login));
        ManagerServices services = open(ManagerServices.class);
        // The title uses the spelling of the stored key, not the typed one.
        assertEquals("Manager Green Park", String.valueOf(services.getTitle()));
        // A manager row shows name, type and availability text, and availability 0 reads
        // "Available".
        assertEquals("Ravi, Jr|Plumber|Available|", texts(row(services, R.id.listServices, "Ravi, Jr")));
    }

    @Test
    public void managerLoginRefusesEmptyWrongAndUnknown() {
        manager();
        ManagerLogin login = open(ManagerLogin.class);
        // An empty username gets its own message.
        login(login, "green park", "", "mgrpass12");
        assertEquals("No field must be empty!", toast());
        login(login, "green park", "mgr", "mgrpass00");
        assertEquals("Invalid Authentication", toast());
        // An unknown locality gets the same refusal as a wrong password.
        login(login, "blue hill", "mgr", "mgrpass12");
        assertEquals("Invalid Authentication", toast());
        // No attempt left a user signed in or started a screen.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(next(login));
    }

    // 26
    @Test
    public void managerSwitchesAvailabilityAndSignsOut() {
        service("Plumber", "Ravi", 0);
        service("Electrician", "Sam", 1);
        // The anonymous sign-in gives the screen a current user, and the saved locality name lets
        // it open without the login screen.
        FirebaseAuth.getInstance().signInAnonymously();
        prefs("ManagerLocalityInfo").edit().putString("Locality", "green park").commit();
        ManagerServices services = open(ManagerServices.class);
        assertEquals("Manager Green Park", String.valueOf(services.getTitle()));
        assertTrue(texts(list(services, R.id.listServices)).contains("Sam|Electrician|Not Available|"));
        View ravi = row(services, R.id.listServices, "Ravi");
        assertEquals("Ravi|Plumber|Available|", texts(ravi));
        // A click flips availability, so 0 becomes 1 and shows "Not Available"; clicking the other
        // row turns 1 back into 0.
        click(ravi);
        assertEquals(1, value(L + "Services/Plumber/Availability"));
        assertTrue(texts(row(services, R.id.listServices, "Ravi")).contains("|Not Available|"));
        click(row(services, R.id.listServices, "Sam"));
        assertEquals(0, value(L + "Services/Electrician/Availability"));
        services.onBackPressed();
        assertEquals("Click BACK again to Sign Out", toast());
        assertNull(next(services));
        // The second back press starts HomeLogIn, signs the user out and removes the saved
        // locality name.
        services.onBackPressed();
        assertEquals("HomeLogIn", next(services));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(prefs("ManagerLocalityInfo").contains("Locality"));
    }

    @Test
    public void managerServicesLeaveWhenOffline() {
        service("Plumber", "Ravi", 1);
        prefs("ManagerLocalityInfo").edit().putString("Locality", "green park").commit();
        // Opening with no network shows the connection toast and leaves for HomeLogIn.
        shadowOf(net()).setActiveNetworkInfo(null);
        ManagerServices services = open(ManagerServices.class);
        assertEquals("Cannot Connection To the Server", toast());
        assertEquals("HomeLogIn", next(services));
    }

    @Test
    public void closedManagerServicesIgnoreLaterChanges() {
        prefs("ManagerLocalityInfo").edit().putString("Locality", "green park").commit();
        // setup runs the screen through create, start and resume before it is torn down.
        ActivityController<ManagerServices> screen = Robolectric.buildActivity(ManagerServices.class).setup();
        idle();
        // After destroy, going offline and writing a service must not make the closed screen
        // react, whereas an open screen that is offline leaves for HomeLogIn.
        screen.pause().stop().destroy();
        shadowOf(net()).setActiveNetworkInfo(null);
        service("Plumber", "Ravi", 1);
        idle();
        // get still returns the destroyed activity, whose launch queue must stay empty.
        assertNull(next(screen.get()));
    }
}
