/*
 * Robolectric tests for a signed-in member: the feed, filing an issue, its detail page with votes
 * and reports, profile, password change, services, terms, feedback and sign-out. setUp signs in a
 * user whose record puts them in "green park", and helpers write issues and services in the shape
 * the screens read. Rows are read as their texts joined by "|", photos are picked by answering the
 * activity's pick request, and stored photos are read back through Storage download URLs. Results
 * are checked through database values, toasts, started intents and view states.
 */
package com.welleto.locality;

import static android.os.Looper.getMainLooper;
import static com.welleto.locality.Fixtures.idle;
import static com.welleto.locality.Fixtures.open;
import static com.welleto.locality.Fixtures.put;
import static com.welleto.locality.Fixtures.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.storage.FirebaseStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 10-18: a member's feed, posts, votes, reports, profile, password, services, terms, feedback, sign out. */
@RunWith(RobolectricTestRunner.class)
public class MemberJobsTest {
    /**
     * LOC is the locality's node under its title-cased name; the password is reused to check
     * sign-in after a change.
     */
    private static final String EMAIL = "ann@mail.example", PW = "secret123", LOC = "localAll/Green Park/";
    /**
     * Storage folder of the "Broken Lamp" issue; its photos are expected under the names A, B and
     * C.
     */
    private static final String IMG = "LocalityIssueImages/Green Park/Broken Lamp/";
    /**
     * me is the path prefix of the signed-in user's record.
     */
    private String uid, me;

    @Before
    public void setUp() {
        Fixtures.reset();
        uid = Fixtures.signedIn(EMAIL, PW, true);
        me = "userDetails/" + uid + "/";
        put(me + "Name", "ann lee");
        put(me + "Email", EMAIL);
        put(me + "Gender", "female");
        put(me + "Locality", "green park");
        put(me + "House Number", "12b");
        // Idles so the record's writes are delivered before any screen opens and reads them.
        idle();
    }

    // An issue as FileIssue writes it, posted by another member
    private static String issue(String name, String desc, String on, int images) {
        // Commas in the description are stored as "$$Comma$$". Supporter "bob" holds 0, the
        // owner's own entry, and "Issue Reports" holds the string "null" until someone reports.
        String p = LOC + "Issues/" + name + "/";
        put(p + "Images", images);
        // For example, "Lamp out, road dark" is stored as "Lamp out$$Comma$$ road dark".
        put(p + "Issue Description", desc.replace(",", "$$Comma$$"));
        put(p + "Issue Status", "Incomplete");
        put(p + "Issue Status Desc", "Incomplete");
        put(p + "Supporters/bob", 0);
        put(p + "Name", name);
        put(p + "Posted By", "Bob Roy");
        put(p + "Owner Id", "bob");
        put(p + "Issue Reports", "null");
        put(p + "Posted On", on);
        // Returns the issue's path so a test can add supporters or read the issue's values.
        return p;
    }

    private static MainActivity feed() {
        return open(MainActivity.class);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static Intent started(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Calls the navigation handler directly with the menu item, idles, and returns the next
     * started intent, or null if the item started nothing.
     */
    private static Intent drawer(MainActivity main, int item) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(item));
        idle();
        return started(main);
    }

    // The texts of each shown row of a list, joined by "|"
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(texts(list.getChildAt(i)));
        return rows;
    }

    /**
     * Recurses depth-first: a TextView gives its text, and a group gives its children's texts
     * joined by "|". For example, an issue row gives "Broken Lamp|Posted by Bob Roy on 17 Dec
     * 2026".
     */
    private static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        String s = "";
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s += (s.isEmpty() ? "" : "|") + texts(((ViewGroup) v).getChildAt(i));
        return s;
    }

    /**
     * Returns the first shown row whose joined text starts with the prefix, and fails with every
     * shown row listed if none does.
     */
    private static View row(ListView list, String start) {
        for (int i = 0; i < list.getChildCount(); i++) if (texts(list.getChildAt(i)).startsWith(start)) return list.getChildAt(i);
        throw new AssertionError("no row " + start + " in " + rows(list));
    }

    private static Intent tap(MainActivity main, String issue) {
        row((ListView) main.findViewById(R.id.issueListing), issue).performClick();
        return started(main);
    }

    /**
     * Writes the fixed bytes to the cache folder under the given name, so reusing a name
     * overwrites the earlier file.
     */
    private static Uri png(String name) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="));
        }
        return Uri.fromFile(f);
    }

    // The bytes Storage keeps at path, read back through its download URL
    private static byte[] stored(String path) throws Exception {
        Task<Uri> url = FirebaseStorage.getInstance().getReference().child(path).getDownloadUrl();
        idle();
        // A failed URL task means nothing is stored at the path, so null is returned; otherwise
        // the URL's path is read as a local file.
        return url.isSuccessful() ? Files.readAllBytes(new File(url.getResult().getPath()).toPath()) : null;
    }

    private static void pick(Activity a, int button, Uri photo) {
        a.findViewById(button).performClick();
        // The button must have started ACTION_PICK for a result; the test answers it with
        // RESULT_OK and the photo as the data URI.
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, request.getAction());
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent().setData(photo));
    }

    private static ConnectivityManager network() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static void type(Activity a, int id, String s) {
        ((TextView) a.findViewById(id)).setText(s);
    }

    // Job 11 as the user goes: the fab, title, description, photos, then File
    private static FileIssue post(String title, String desc, int photos) throws Exception {
        // The feed is opened first so that the fab's intent, rather than a bare launch, opens the
        // form.
        MainActivity main = feed();
        main.findViewById(R.id.fab).performClick();
        FileIssue post = open(FileIssue.class, started(main));
        type(post, R.id.IssueTitle, title);
        type(post, R.id.IssueDesc, desc);
        // Every photo is the same "0.png", so each stored photo can be compared with that one
        // file.
        for (int i = 0; i < photos; i++) pick(post, R.id.IssueAddPhotos, png("0.png"));
        post.findViewById(R.id.IssueFile).performClick();
        // Idles so the uploads and the database write finish before the caller checks them.
        idle();
        return post;
    }

    // Job 10
    @Test
    public void feedShowsTheLocalityIssuesLiveWithTheDrawerHeader() {
        // Stored as "Lamp out$$Comma$$ road dark $$= unsafe"; the detail intent must carry "Lamp
        // out, road dark = unsafe", with the comma restored and the lone "$$" dropped.
        issue("Broken Lamp", "Lamp out, road dark $$= unsafe", "17122026", 0);
        MainActivity main = feed();
        // Title and display name come out capitalised word by word: "green park" becomes "Green
        // Park" and "ann lee" becomes "Ann Lee".
        assertEquals("Green Park", main.getTitle().toString());
        assertEquals("Ann Lee", text(main, R.id.userDisplayName));
        assertEquals(EMAIL, text(main, R.id.userEmail));
        ListView list = main.findViewById(R.id.issueListing);
        // Posted On is ddMMyyyy, so "17122026" is shown as "17 Dec 2026".
        assertEquals(Arrays.asList("Broken Lamp|Posted by Bob Roy on 17 Dec 2026"), rows(list));
        assertEquals(View.GONE, main.findViewById(R.id.loadingPanel).getVisibility());

        Intent open = tap(main, "Broken Lamp");
        assertEquals(IssueDetailed.class.getName(), open.getComponent().getClassName());
        assertEquals("Lamp out, road dark = unsafe", open.getStringExtra("issueDesc").trim());
        assertEquals(IMG, open.getStringExtra("issueRef"));

        // Written after the feed opened; the list must gain the row without being reopened.
        issue("Pot Hole", "Deep", "01022027", 0);
        idle();
        assertTrue(rows(list).contains("Pot Hole|Posted by Bob Roy on 01 Feb 2027"));
        assertEquals(2, rows(list).size());
    }

    @Test
    public void feedWithoutIssuesOrWithAnUnverifiedUser() {
        // With no issues, the no-result view shows and the list view hides, but the fab stays so a
        // first issue can still be filed.
        MainActivity main = feed();
        assertEquals(View.VISIBLE, main.findViewById(R.id.NoResult).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.recyclerView).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.fab).getVisibility());

        // Both an unverified user and a signed-out one are sent to HomeLogIn, and the feed
        // finishes.
        Fixtures.signedIn("new@mail.example", PW, false);
        main = feed();
        assertEquals("HomeLogIn", Fixtures.next(main));
        assertTrue(main.isFinishing());

        FirebaseAuth.getInstance().signOut();
        main = feed();
        assertEquals("HomeLogIn", Fixtures.next(main));
        assertTrue(main.isFinishing());
    }

    @Test
    public void feedOfflineTellsAndMovesOnWhenBack() {
        // The current network is kept so it can be restored later in the test.
        NetworkInfo on = network().getActiveNetworkInfo();
        shadowOf(network()).setActiveNetworkInfo(null);
        MainActivity main = feed();
        assertEquals("No Internet Connection", toast());
        main.onBackPressed();
        assertEquals("Please click BACK again to exit", toast());
        shadowOf(network()).setActiveNetworkInfo(on);
        // Once the network is back and two seconds pass on the main looper, the feed must have
        // moved on to LocalSelect.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("LocalSelect", Fixtures.next(main));
    }

    @Test
    public void feedSupportTotalCountsEveryVote() {
        String p = issue("Broken Lamp", "Dark", "17122026", 0);
        put(p + "Supporters/" + uid, 1);
        // a neighbour's vote stored after the viewer's own
        for (char c = 'a'; ; c++) {
            put(p + "Supporters/voter" + c, 1);
            String votes = String.valueOf(value(p + "Supporters"));
            if (votes.indexOf(uid) < votes.indexOf("voter" + c)) break;
            put(p + "Supporters/voter" + c, null);
        }
        Intent open = tap(feed(), "Broken Lamp");
        // The viewer's own vote is 1, and the total counts bob's 0, the viewer's 1 and the
        // neighbour's 1 for 2.
        assertEquals("1", open.getStringExtra("issueYourRes"));
        assertEquals("2", open.getStringExtra("Supporters"));
    }

    @Test
    public void postIssueUploadsPhotosAndRecord() throws Exception {
        // The lower-case title "broken lamp" is stored under the node "Broken Lamp", and its two
        // photos go to A and B, with nothing at C.
        FileIssue post = post("broken lamp", "Lamp out, road dark", 2);

        byte[] photo = Files.readAllBytes(new File(png("0.png").getPath()).toPath());
        assertTrue(Arrays.equals(photo, stored(IMG + "A")));
        assertTrue(Arrays.equals(photo, stored(IMG + "B")));
        assertNull(stored(IMG + "C"));
        String p = LOC + "Issues/Broken Lamp/";
        assertEquals("Broken Lamp", value(p + "Name"));
        assertEquals(2, value(p + "Images"));
        assertEquals("Lamp out$$Comma$$ road dark", value(p + "Issue Description"));
        assertEquals("Ann Lee", value(p + "Posted By"));
        assertEquals(uid, value(p + "Owner Id"));
        // The poster is entered as a supporter with 0, the same shape issue() writes for bob.
        assertEquals(0, value(p + "Supporters/" + uid));
        String today = new SimpleDateFormat("ddMMyyyy").format(new Date());
        assertEquals(today, value(p + "Posted On"));

        // Two seconds after filing, the form must hand over to MainActivity.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("MainActivity", Fixtures.next(post));
        // Month names follow the feed's own list, including "June", "July" and "Sept"; a Posted On
        // of "01022027" would show as "01 Feb 2027".
        String shown = new SimpleDateFormat("dd").format(new Date()) + " "
                + new String[]{"Jan", "Feb", "Mar", "Apr", "May", "June", "July", "Aug", "Sept", "Oct", "Nov", "Dec"}[Integer.parseInt(today.substring(2, 4)) - 1]
                + " " + today.substring(4);
        assertEquals(Arrays.asList("Broken Lamp|Posted by Ann Lee on " + shown), rows((ListView) feed().findViewById(R.id.issueListing)));
    }

    @Test
    public void postIssueChecksAndUploadFailure() throws Exception {
        feed();
        FileIssue post = open(FileIssue.class);
        View send = post.findViewById(R.id.IssueFile);
        // Slot B stays disabled until slot A holds a photo.
        assertFalse(post.findViewById(R.id.issueImageB).isEnabled());
        // A title of only spaces counts as missing. The checks run in order: title, then
        // description, then at least one image.
        type(post, R.id.IssueTitle, "   ");
        send.performClick();
        assertEquals("Please Enter a Title", toast());
        type(post, R.id.IssueTitle, "broken lamp");
        send.performClick();
        assertEquals("Please Enter a Description", toast());
        type(post, R.id.IssueDesc, "Dark");
        send.performClick();
        assertEquals("Atleast 1 Image must be selected", toast());
        assertTrue(send.isEnabled());
        idle();
        assertNull(value(LOC + "Issues"));

        NetworkInfo on = network().getActiveNetworkInfo();
        shadowOf(network()).setActiveNetworkInfo(null);
        send.performClick();
        assertEquals("No Internet Connection", toast());
        shadowOf(network()).setActiveNetworkInfo(on);

        // A file that does not exist still fills slot A and enables B; only the upload of it fails
        // later.
        pick(post, R.id.IssueAddPhotos, Uri.fromFile(new File(post.getCacheDir(), "gone.png")));
        assertTrue(post.findViewById(R.id.issueImageB).isEnabled());
        pick(post, R.id.IssueAddPhotos, png("b.png"));
        pick(post, R.id.IssueAddPhotos, png("c.png"));
        pick(post, R.id.IssueAddPhotos, png("d.png"));
        // The fourth photo is turned away, since at most three are kept.
        assertEquals("Maximum 3 photos can be uploaded", toast());
        send.performClick();
        idle();
        // With the photo in slot A unreadable, the user is told to try later and still returned to
        // the feed. A is missing from Storage, but C was uploaded anyway.
        assertEquals("Bzz.. Try again later", toast());
        assertEquals("MainActivity", Fixtures.next(post));
        assertNull(stored(IMG + "A"));
        assertNotNull(stored(IMG + "C"));
    }

    @Test
    public void postIssueSlotPickedAgainAndTitleThatIsNoKey() throws Exception {
        feed();
        FileIssue post = open(FileIssue.class);
        // Picking slot A twice replaces its photo, so the add button then fills B, which in turn
        // enables C.
        pick(post, R.id.issueImageA, png("a.png"));
        pick(post, R.id.issueImageA, png("b.png"));
        pick(post, R.id.IssueAddPhotos, png("c.png"));
        assertTrue(post.findViewById(R.id.issueImageC).isEnabled());

        type(post, R.id.IssueTitle, "lamp/post");
        type(post, R.id.IssueDesc, "Dark");
        post.findViewById(R.id.IssueFile).performClick();
        idle();
        // A title holding a character that cannot be a database key is refused, the button stays
        // enabled, and no issue is written.
        assertEquals("Title must not contain . # $ [ ] /", toast());
        assertTrue(post.findViewById(R.id.IssueFile).isEnabled());
        assertNull(value(LOC + "Issues"));
    }

    // Job 12
    @Test
    public void openIssueVoteAndReport() throws Exception {
        String p = issue("Broken Lamp", "Dark", "17122026", 1);
        // Supporters are bob with 0 and carl with 1, so the page must show a total of 1.
        put(p + "Supporters/carl", 1);
        FirebaseStorage.getInstance().getReference().child(IMG + "A").putFile(png("a.png"));
        IssueDetailed issue = open(IssueDetailed.class, tap(feed(), "Broken Lamp"));
        assertEquals("Broken Lamp", text(issue, R.id.issueName));
        assertEquals("Posted by Bob Roy on 17 Dec 2026", text(issue, R.id.issueDet));
        ImageView photo = issue.findViewById(R.id.issueImageContainer1);
        // The photo loads asynchronously, so the test polls up to 100 times, sleeping 20 ms and
        // advancing the looper 100 ms, until a drawable appears.
        for (int i = 0; i < 100 && photo.getDrawable() == null; i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertNotNull(photo.getDrawable());
        // With Images at 1, only the first container is shown.
        assertEquals(View.GONE, issue.findViewById(R.id.issueImageContainer2).getVisibility());
        TextView count = issue.findViewById(R.id.supportNumber);
        assertEquals("1 Positive support", count.getText().toString());
        assertEquals(Color.argb(255, 62, 167, 104), count.getCurrentTextColor());

        String vote = p + "Supporters/" + uid;
        // Like and unlike toggle: like from 0 gives 1, again gives 0, unlike gives -1, like then
        // jumps straight to 1, and unlike back to -1.
        issue.findViewById(R.id.like).performClick();
        assertEquals(1, value(vote));
        issue.findViewById(R.id.like).performClick();
        assertEquals(0, value(vote));
        issue.findViewById(R.id.unlike).performClick();
        assertEquals(-1, value(vote));
        issue.findViewById(R.id.like).performClick();
        assertEquals(1, value(vote));
        issue.findViewById(R.id.unlike).performClick();
        assertEquals(-1, value(vote));

        // The first report is filed, the second is refused, and the dialog closes both times.
        for (String said : new String[]{"Abuse Reported", "You can't report twice"}) {
            issue.findViewById(R.id.commentFeed).performClick();
            Dialog report = ShadowDialog.getLatestDialog();
            ((TextView) report.findViewById(R.id.desc)).setText("Rude words, in the photo");
            ((CheckBox) report.findViewById(R.id.checkBox_terms)).setChecked(true);
            report.findViewById(R.id.report).performClick();
            idle();
            assertEquals(said, toast());
            assertFalse(report.isShowing());
        }
        // The report's comma is stored as "$$,", and the reported issue must still appear in the
        // feed.
        assertEquals("Rude words$$, in the photo", value(p + "Issue Reports/" + uid + "/Description"));
        assertEquals(uid, value(p + "Issue Reports/" + uid + "/Id"));
        assertEquals(Arrays.asList("Broken Lamp|Posted by Bob Roy on 17 Dec 2026"), rows((ListView) feed().findViewById(R.id.issueListing)));
    }

    /**
     * Opens the detail page directly with the extras the feed passes; support is the total, mine
     * is the viewer's own vote, and images is the photo count.
     */
    private static IssueDetailed detail(String support, String mine, String images) {
        RuntimeEnvironment.getApplication().getSharedPreferences("LocalityInfo", Context.MODE_PRIVATE).edit().putString("Locality", "green park").apply();
        Intent i = new Intent(RuntimeEnvironment.getApplication(), IssueDetailed.class).putExtra("issueName", "Broken Lamp")
                .putExtra("issueDesc", "Dark").putExtra("issueDetails", "Posted by Bob Roy on 17 Dec 2026").putExtra("Supporters", support)
                .putExtra("issueYourRes", mine).putExtra("issueRef", IMG).putExtra("issueTotalImgs", images);
        return open(IssueDetailed.class, i);
    }

    @Test
    public void issueSupportTextsVoteStatesAndReportChecks() {
        String p = issue("Broken Lamp", "Dark", "17122026", 0);
        IssueDetailed issue = detail("0", "0", "0");
        // A zero total with no vote of one's own shows this text, and zero images hides all three
        // containers.
        assertEquals("Be the first to support this", text(issue, R.id.supportNumber));
        for (int id : new int[]{R.id.issueImageContainer1, R.id.issueImageContainer2, R.id.issueImageContainer3})
            assertEquals(View.GONE, issue.findViewById(id).getVisibility());

        issue = detail("0", "1", "2");
        // A total of 0 with an own vote of 1 gives this text; pressing like while the own vote is
        // 1 clears it to 0.
        assertEquals("Supports = Non Supporters", text(issue, R.id.supportNumber));
        assertEquals(View.VISIBLE, issue.findViewById(R.id.issueImageContainer2).getVisibility());
        assertEquals(View.GONE, issue.findViewById(R.id.issueImageContainer3).getVisibility());
        issue.findViewById(R.id.like).performClick();
        assertEquals(0, value(p + "Supporters/" + uid));

        issue = detail("-3", "-1", "0");
        TextView count = issue.findViewById(R.id.supportNumber);
        // A total of -3 shows the magnitude in red, and like from -1 goes straight to 1.
        assertEquals("3 Negative support", count.getText().toString());
        assertEquals(Color.argb(255, 203, 68, 68), count.getCurrentTextColor());
        issue.findViewById(R.id.like).performClick();
        assertEquals(1, value(p + "Supporters/" + uid));

        issue.findViewById(R.id.commentFeed).performClick();
        Dialog report = ShadowDialog.getLatestDialog();
        ((TextView) report.findViewById(R.id.desc)).setText("Too short");
        // A short description is refused first. With the terms box left unchecked, the report is
        // refused again, the dialog stays open and Issue Reports stays "null".
        report.findViewById(R.id.report).performClick();
        assertEquals("Describe the problem clearly", toast());
        ((TextView) report.findViewById(R.id.desc)).setText("Rude words, in the photo");
        report.findViewById(R.id.report).performClick();
        assertEquals("You must verify yourself", toast());
        assertTrue(report.isShowing());
        assertEquals("null", value(p + "Issue Reports"));

        NetworkInfo on = network().getActiveNetworkInfo();
        shadowOf(network()).setActiveNetworkInfo(null);
        // Offline, voting only toasts, and the stored vote stays 1.
        issue.findViewById(R.id.unlike).performClick();
        assertEquals("No Internet Connection", toast());
        assertEquals(1, value(p + "Supporters/" + uid));
        shadowOf(network()).setActiveNetworkInfo(on);
    }

    // Job 13
    @Test
    public void profileShowsAndSaves() {
        MainActivity main = feed();
        userProfile profile = open(userProfile.class, drawer(main, R.id.viewProfile));
        assertEquals("Ann Lee", text(profile, R.id.userName));
        assertEquals("12b", text(profile, R.id.userPlot));
        assertEquals(EMAIL, text(profile, R.id.userEmail));
        Spinner gender = profile.findViewById(R.id.userGender);
        // The stored "female" is shown as "Female"; spinner position 1 is saved as "Male".
        assertEquals("Female", gender.getSelectedItem());

        type(profile, R.id.userName, "Ann Smith");
        type(profile, R.id.userPlot, "14c");
        gender.setSelection(1);
        profile.findViewById(R.id.saveChanges).performClick();
        idle();
        assertEquals("Ann Smith", value(me + "Name"));
        assertEquals("14c", value(me + "House Number"));
        assertEquals("Male", value(me + "Gender"));
        // Saving writes all three fields and returns to the feed.
        assertEquals("MainActivity", Fixtures.next(profile));
    }

    @Test
    public void profileSavesOnlyOnceReadAndWithoutGender() {
        // The record has no gender; the screen is only created, so the record has not been read
        // yet when Save is first checked.
        put(me + "Gender", null);
        userProfile profile = Robolectric.buildActivity(userProfile.class).create().get();
        View save = profile.findViewById(R.id.saveChanges);
        // Save stays disabled until the record has been read, then is enabled even without a
        // gender.
        assertFalse(save.isEnabled());
        idle();
        assertEquals("Ann Lee", text(profile, R.id.userName));
        assertTrue(save.isEnabled());
    }

    // Job 14
    @Test
    public void changePasswordThenSignInWithIt() {
        userProfile profile = open(userProfile.class);
        profile.findViewById(R.id.changePass).performClick();
        change_pass change = open(change_pass.class, started(profile));
        type(change, R.id.emailVef, EMAIL);
        type(change, R.id.oldPass, PW);
        type(change, R.id.newPass, "newsecret9");
        type(change, R.id.reNewPass, "newsecret9");
        change.findViewById(R.id.changePassSubmit).performClick();
        idle();
        assertEquals("MainActivity", Fixtures.next(change));
        // A successful change also writes the new password into the user record.
        assertEquals("newsecret9", value(me + "Password"));

        FirebaseAuth.getInstance().signOut();
        // Both sign-ins are started before idling; only the new password may succeed.
        Task<Object> old = FirebaseAuth.getInstance().signInWithEmailAndPassword(EMAIL, PW);
        Task<Object> fresh = FirebaseAuth.getInstance().signInWithEmailAndPassword(EMAIL, "newsecret9");
        idle();
        assertFalse(old.isSuccessful());
        assertTrue(fresh.isSuccessful());
    }

    @Test
    public void changePasswordChecksAndWrongOldPassword() {
        change_pass change = open(change_pass.class);
        View send = change.findViewById(R.id.changePassSubmit);
        type(change, R.id.emailVef, EMAIL);
        type(change, R.id.oldPass, "wrongpass1");
        // Checks run in order: empty new fields, length under 8, mismatch, and finally the old
        // password against the account.
        send.performClick();
        assertEquals("No field must be empty!", toast());
        type(change, R.id.newPass, "short");
        type(change, R.id.reNewPass, "short");
        send.performClick();
        assertEquals("Passwords must contain atleast 8 letters", toast());
        type(change, R.id.newPass, "newsecret9");
        send.performClick();
        assertEquals("Passwords do not match", toast());
        type(change, R.id.reNewPass, "newsecret9");
        send.performClick();
        idle();
        // A wrong old password toasts, keeps the button enabled, stays on the screen, and changes
        // neither the record nor the account.
        assertEquals("Authentication Failed", toast());
        assertTrue(send.isEnabled());
        assertNull(Fixtures.next(change));
        assertNull(value(me + "Password"));
        FirebaseAuth.getInstance().signOut();
        Task<Object> old = FirebaseAuth.getInstance().signInWithEmailAndPassword(EMAIL, PW);
        idle();
        assertTrue(old.isSuccessful());
    }

    // Job 15
    private static void service(String job, String name, int availability, String phone) {
        // Services are keyed by job; as the list shows, Availability 0 is "Available" and 1 is
        // "Not Available".
        String s = LOC + "Services/" + job + "/";
        put(s + "Job", job);
        put(s + "Name", name);
        put(s + "Availability", availability);
        put(s + "Phone Number", phone);
    }

    private services_locality services() {
        // The name carries a comma, and the row must still show it as "Bob, Jr".
        service("Plumber", "Bob, Jr", 0, "5551234");
        service("Electrician", "Eve", 1, "5559876");
        return open(services_locality.class, drawer(feed(), R.id.services));
    }

    @Test
    public void servicesListAndCallAnAvailableOne() {
        // With call permission granted, tapping an available row starts a call to its number,
        // while an unavailable row is disabled.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        services_locality screen = services();
        ListView list = screen.findViewById(R.id.listServices);
        assertEquals(2, rows(list).size());
        assertTrue(rows(list).contains("Bob, Jr|Plumber|Available"));
        assertTrue(rows(list).contains("Eve|Electrician|Not Available"));
        assertFalse(row(list, "Eve").isEnabled());
        row(list, "Bob").performClick();
        Intent call = started(screen);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5551234", call.getDataString());
    }

    @Test
    public void servicesScreenGoneHearsNoMore() {
        feed();
        service("Plumber", "Bob", 0, "5551234");
        // The screen is set up and destroyed; the services are then deleted, and the test expects
        // no toast, so the destroyed screen must react to nothing more.
        Robolectric.buildActivity(services_locality.class).setup().destroy();
        put(LOC + "Services", null);
        idle();
        assertNull(toast());
    }

    /**
     * Action of the intent recorded when an activity asks for runtime permissions.
     */
    private static final String ASK = "android.content.pm.action.REQUEST_PERMISSIONS";

    @Test
    public void servicesCallWithoutPermissionAsksForIt() {
        services_locality screen = services();
        // Without permission, the tap requests CALL_PHONE and shows a dialog whose positive button
        // opens the app's settings page.
        row((ListView) screen.findViewById(R.id.listServices), "Bob").performClick();
        assertEquals(Arrays.asList(Manifest.permission.CALL_PHONE), Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions));
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Enable Calling services from Permissions Tab", ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        assertEquals(ASK, started(screen).getAction());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = started(screen);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.welleto.locality", settings.getDataString());

        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE, true);
        // Cleared so that a null latest dialog later proves the second attempt showed none.
        ShadowDialog.reset();
        screen = open(services_locality.class);
        row((ListView) screen.findViewById(R.id.listServices), "Bob").performClick();
        // With a rationale due, the tap only toasts and asks again; the permission request is the
        // one start it makes.
        assertEquals("Calling ", toast());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(ASK, started(screen).getAction());
        assertNull(started(screen));
    }

    // Job 16
    @Test
    public void termsShowEverySectionFromDrawerAndHome() {
        MainActivity main = feed();
        Intent terms = drawer(main, R.id.tnc);
        assertFalse(main.isFinishing());
        TermsAndConditions screen = open(TermsAndConditions.class, terms);
        List<TextView> shown = new ArrayList<>();
        // Every TextView in the window is gathered, including nested ones.
        collect(screen.getWindow().getDecorView(), shown);
        int sections = 0;
        for (TextView t : shown) {
            if (t.getId() == View.NO_ID) continue;
            // A view counts as a section only when a string resource shares its id's entry name,
            // and its text must equal that string.
            int text = screen.getResources().getIdentifier(screen.getResources().getResourceEntryName(t.getId()), "string", screen.getPackageName());
            if (text == 0) continue;
            sections++;
            assertEquals(screen.getString(text), t.getText().toString());
        }
        // Exactly 22 such sections are expected. The drawer must leave the feed open, and
        // HomeLogIn can open the terms while signed out.
        assertEquals(22, sections);

        FirebaseAuth.getInstance().signOut();
        HomeLogIn home = open(HomeLogIn.class);
        home.findViewById(R.id.ReadTerms).performClick();
        assertEquals("TermsAndConditions", Fixtures.next(home));
        assertFalse(home.isFinishing());
    }

    private static void collect(View v, List<TextView> out) {
        if (v instanceof TextView) out.add((TextView) v);
        // Depth-first, so each TextView is added before any it contains.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    // Job 17
    @Test
    public void feedbackOpensMailChooserOrSaysNoClient() {
        MainActivity main = feed();
        Intent chooser = drawer(main, R.id.sendFeedback);
        // Feedback is wrapped in a chooser around a mail ACTION_SEND with address and subject
        // filled in.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals("feedback@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Feedback For Locality", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // A phone where nothing answers the chooser: startActivity throws ActivityNotFoundException
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertNull(drawer(main, R.id.sendFeedback));
        assertEquals("There are no email clients installed.", toast());
    }

    // Job 18
    @Test
    public void signOutReturnsToTheChoices() {
        MainActivity main = feed();
        // Sign-out closes the feed, clears the auth user and stores the string "false" under
        // Signed In.
        Intent home = drawer(main, R.id.sign_out);
        assertEquals(HomeLogIn.class.getName(), home.getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals("false", value(me + "Signed In"));
        HomeLogIn choices = open(HomeLogIn.class, home);
        // The home screen shows its choices and, with nobody signed in, does not move on.
        assertEquals(View.VISIBLE, choices.findViewById(R.id.recyclerView).getVisibility());
        assertNull(Fixtures.next(choices));
    }
}
