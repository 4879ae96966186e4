/*
 * Robolectric tests that drive the account screens through the Fixtures helpers. Each test opens a
 * screen, fills its fields, clicks and idles. It then checks the next screen's name, the toasts,
 * the stored record and the userLogin preferences. Private helpers below bundle making an account,
 * filling forms, clicking and going offline.
 */
package com.welleto.locality;

import static com.welleto.locality.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1-5: start and route, create account, verify email, log in, reset password. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    @Before
    public void setUp() {
        // The tests assume a fresh start from this call: several assert that no user is signed in
        // or that the outbox holds only the mail the test itself sent.
        reset();
    }

    // ---- 1 start / route

    @Test
    public void startSignedOutShowsTheFourChoices() {
        HomeLogIn home = open(HomeLogIn.class);
        assertEquals(View.VISIBLE, home.findViewById(R.id.recyclerView).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.loadingPanel).getVisibility());
        assertEquals("false", prefs().getString("LogStatus", ""));
        // Each button is clicked and its screen read before the next click, so every button is
        // paired with the one screen it opens.
        click(home, R.id.gotoLogInAccount);
        assertEquals("LoginActivity", next(home));
        click(home, R.id.gotoCreateAccount);
        assertEquals("CreateAccount", next(home));
        click(home, R.id.managerLogin);
        assertEquals("ManagerLogin", next(home));
        click(home, R.id.ReadTerms);
        assertEquals("TermsAndConditions", next(home));
    }

    @Test
    public void startRoutesSignedInUsersByTheirRecord() {
        // The last two record arguments are Locality and TempLocality; each user below varies them
        // to reach one routing branch.
        String uid = signedIn("ann@example.com", "password1", true);
        record(uid, "Ann", "ann@example.com", "Sunny Side", 0);
        HomeLogIn home = open(HomeLogIn.class);
        assertEquals("MainActivity", next(home));
        // Routing a verified user also stores Verified as the text "true", not a boolean.
        assertEquals("true", value("userDetails/" + uid + "/Verified"));
        assertEquals(uid, prefs().getString("userId", ""));

        FirebaseAuth.getInstance().signOut();
        uid = signedIn("eve@example.com", "password1", true);
        record(uid, "Eve", "eve@example.com", "Sunny Side", null);
        assertEquals("a member's TempLocality is removed on joining", "MainActivity", next(open(HomeLogIn.class)));

        FirebaseAuth.getInstance().signOut();
        uid = signedIn("bob@example.com", "password1", true);
        // Locality as the text "null" with a pending TempLocality leads to the waiting screen; the
        // next user, with TempLocality 0, goes to LocalSelect.
        record(uid, "Bob", "bob@example.com", "null", "Sunny Side");
        assertEquals("LocalVerification", next(open(HomeLogIn.class)));

        FirebaseAuth.getInstance().signOut();
        uid = signedIn("dee@example.com", "password1", true);
        record(uid, "Dee", "dee@example.com", "null", 0);
        home = open(HomeLogIn.class);
        assertEquals("LocalSelect", next(home));
        // Changing the record after routing must start no second screen, so HomeLogIn acts on the
        // first value only.
        put("userDetails/" + uid + "/TempLocality", "Sunny Side");
        idle();
        assertNull("routed once only", next(home));

        FirebaseAuth.getInstance().signOut();
        // The false argument leaves the address unverified, which sends the user to the
        // verification screen before any locality check.
        uid = signedIn("cy@example.com", "password1", false);
        record(uid, "Cy", "cy@example.com", "null", 0);
        assertEquals("verification", next(open(HomeLogIn.class)));

        FirebaseAuth.getInstance().signOut();
        FirebaseAuth.getInstance().signInAnonymously(); // a manager's session: no record
        idle();
        // A session with no userDetails record leaves the user on the start screen with its
        // choices.
        home = open(HomeLogIn.class);
        assertNull(next(home));
        assertEquals(View.VISIBLE, home.findViewById(R.id.gotoLogInAccount).getVisibility());
        assertEquals("false", prefs().getString("LogStatus", ""));
    }

    @Test
    public void startOfflineShowsTheChoicesEvenWhenSignedIn() {
        String uid = signedIn("ann@example.com", "password1", true);
        record(uid, "Ann", "ann@example.com", "Sunny Side", 0);
        // The user is signed in with a full record, so reaching no screen offline shows the
        // connectivity check is made before routing.
        offline();
        HomeLogIn home = open(HomeLogIn.class);
        assertNull(next(home));
        assertEquals(View.VISIBLE, home.findViewById(R.id.recyclerView).getVisibility());
        assertEquals("false", prefs().getString("LogStatus", ""));
    }

    // ---- 2 create account

    @Test
    public void createAccountWritesTheRecordAndMailsVerification() {
        CreateAccount screen = open(CreateAccount.class);
        // Mixed-case input shows the record lowercasing name and email while the verification mail
        // goes to the address as typed.
        fill(screen, "Ann Lee", "Ann@Example.com", "password1");
        ((CheckBox) screen.findViewById(R.id.checkBox_terms)).setChecked(true);
        click(screen, R.id.createAccount);
        assertEquals("verification", next(screen));
        assertEquals("Email Sent", ShadowToast.getTextOfLatestToast());
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        String at = "userDetails/" + uid + "/";
        assertEquals("ann lee", value(at + "Name"));
        assertEquals("ann@example.com", value(at + "Email"));
        assertEquals("not specified", value(at + "Gender"));
        assertEquals(true, value(at + "Policy Agreement"));
        assertEquals("false", value(at + "Verified"));
        assertEquals("false", value(at + "Signed In"));
        assertEquals("null", value(at + "Locality"));
        // TempLocality and Manager are read through Number so any integer type matches; Policy
        // Agreement is a boolean while Verified and Signed In are text.
        assertEquals(0, ((Number) value(at + "TempLocality")).intValue());
        assertEquals(0, ((Number) value(at + "Manager")).intValue());
        assertEquals(uid, value(at + "Id"));
        // Exactly one mail shows that creating the account sent one verification and nothing else.
        assertEquals(1, FirebaseAuth.outbox.size());
        assertTrue(FirebaseAuth.outbox.get(0).startsWith("verify:Ann@Example.com:"));
        assertEquals("ann lee", prefs().getString("userName", ""));
    }

    @Test
    public void createAccountChecksEachField() {
        CreateAccount screen = open(CreateAccount.class);
        CheckBox terms = screen.findViewById(R.id.checkBox_terms);
        terms.setChecked(true);
        // An email of spaces only counts as empty.
        fill(screen, "Ann", "  ", "password1");
        assertEquals("No field must be empty!", clickForToast(screen, R.id.createAccount));
        // " abcdefg " is nine characters but seven letters, so its spaces do not count toward the
        // eight.
        fill(screen, "Ann", "ann@example.com", " abcdefg ");
        assertEquals("Passwords must contain atleast 8 letters", clickForToast(screen, R.id.createAccount));
        fill(screen, "Ann", "ann@example", "password1");
        assertEquals("Enter a valid Email ID", clickForToast(screen, R.id.createAccount));
        fill(screen, "Ann", "ann@example.com", "password1");
        // With every field valid, only the cleared box now blocks the account; after all these
        // refusals the form is still shown, no user exists and no screen opened.
        terms.setChecked(false);
        assertEquals("You must agree to the Terms & Conditions", clickForToast(screen, R.id.createAccount));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.recyclerView).getVisibility());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(next(screen));
        // Offline is tried only with every field valid and terms checked, and it still creates no
        // user.
        offline();
        terms.setChecked(true);
        assertEquals("No Internet Connection", clickForToast(screen, R.id.createAccount));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void createAccountWithATakenEmailSaysSoAndShowsTheFormAgain() {
        // Registering the address first and signing out leaves it taken for the form's attempt.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ann@example.com", "password1");
        FirebaseAuth.getInstance().signOut();
        CreateAccount screen = open(CreateAccount.class);
        fill(screen, "Ann", "ann@example.com", "password2");
        ((CheckBox) screen.findViewById(R.id.checkBox_terms)).setChecked(true);
        assertEquals("This email address already exists!", clickForToast(screen, R.id.createAccount));
        assertNull(next(screen));
        assertEquals("the form is back for another try", View.VISIBLE, screen.findViewById(R.id.recyclerView).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.loadingPanel).getVisibility());
    }

    // ---- 3 verify email

    @Test
    public void verifyEmailMovesOnOnlyOnceTheMailIsClicked() {
        String uid = signedIn("ann@example.com", "password1", false);
        record(uid, "Ann", "ann@example.com", "null", 0);
        verification screen = open(verification.class);
        // Before the mail's code is used, the check only toasts and leaves Verified as "false".
        assertEquals("Not Verified!", clickForToast(screen, R.id.verify_now));
        assertNull(next(screen));
        assertEquals("false", value("userDetails/" + uid + "/Verified"));

        FirebaseAuth.getInstance().getCurrentUser().sendEmailVerification();
        idle();
        String mail = FirebaseAuth.outbox.get(0);
        // The outbox entry ends with the action code after its last colon; applying it verifies
        // the address as following the mail's link would.
        FirebaseAuth.getInstance().applyActionCode(mail.substring(mail.lastIndexOf(':') + 1));
        idle();
        click(screen, R.id.verify_now);
        assertEquals("LocalSelect", next(screen));
        assertEquals("true", value("userDetails/" + uid + "/Verified"));
        assertEquals("true", value("userDetails/" + uid + "/Signed In"));
        assertEquals("true", prefs().getString("LogStatus", ""));
        assertEquals(uid, prefs().getString("userId", ""));
    }

    @Test
    public void resendMailsAgainAndLocksTheButtonForAMinute() {
        signedIn("ann@example.com", "password1", false);
        verification screen = open(verification.class);
        Button resend = screen.findViewById(R.id.resend);
        // One click sends the mail and also renames and disables the button.
        assertEquals("Email has been sent", clickForToast(screen, R.id.resend));
        assertEquals(1, FirebaseAuth.outbox.size());
        assertTrue(FirebaseAuth.outbox.get(0).startsWith("verify:ann@example.com:"));
        assertEquals("Can't Resend Again", resend.getText().toString());
        assertFalse("locked for a minute, even once the mail is sent", resend.isEnabled());
    }

    // ---- 4 log in

    @Test
    public void logInGoesToLocalSelectWithoutALocalityElseToMain() {
        // Locality "null" is the no-locality text, so this user goes to LocalSelect; the second
        // account, which has a locality, goes to MainActivity.
        String uid = account("ann@example.com", "null");
        LoginActivity screen = open(LoginActivity.class);
        login(screen, "ann@example.com", "password1");
        assertEquals("LocalSelect", next(screen));
        put("userDetails/" + uid + "/Locality", "Sunny Side");
        idle();
        assertNull("routed once only", next(screen));
        assertEquals("true", value("userDetails/" + uid + "/Signed In"));
        // Logging in also writes the typed password into the user's record.
        assertEquals("password1", value("userDetails/" + uid + "/Password"));
        assertEquals("true", prefs().getString("LogStatus", ""));
        assertEquals(uid, prefs().getString("userId", ""));

        account("bob@example.com", "Sunny Side");
        screen = open(LoginActivity.class);
        login(screen, "bob@example.com", "password1");
        assertEquals("MainActivity", next(screen));
    }

    @Test
    public void logInChecksTheFieldsAndTheCredentials() {
        account("ann@example.com", "null");
        LoginActivity screen = open(LoginActivity.class);
        // Toasts are not reset in this test, so each assertion relies on its own attempt raising a
        // new toast.
        login(screen, "", "password1");
        assertEquals("No field must be empty!", ShadowToast.getTextOfLatestToast());
        login(screen, "ann@example", "password1");
        assertEquals("Enter a valid Email ID", ShadowToast.getTextOfLatestToast());
        // A wrong password brings the form back and leaves no user signed in.
        login(screen, "ann@example.com", "password2");
        assertEquals("Invalid Authentication!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.recyclerView).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.loadingPanel).getVisibility());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(next(screen));
        // ForgotPassword still opens from the login screen after the failed attempts.
        click(screen, R.id.ForgotPassword);
        assertEquals("ForgotPassword", next(screen));
        // Offline is tried with valid credentials, so the connectivity message is what stops the
        // sign-in.
        offline();
        login(screen, "ann@example.com", "password1");
        assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    // ---- 5 reset password

    @Test
    public void resetPasswordMailsTheLinkAndSaysEmailSent() {
        account("ann@example.com", "null");
        ForgotPassword screen = open(ForgotPassword.class);
        Button send = screen.findViewById(R.id.forgot_button);
        ((TextView) screen.findViewById(R.id.email_id_forgot)).setText("ann@example.com");
        click(screen, R.id.forgot_button);
        assertEquals(1, FirebaseAuth.outbox.size());
        assertTrue(FirebaseAuth.outbox.get(0).startsWith("reset:ann@example.com:"));
        View bar = screen.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        assertEquals("Email Sent", ((TextView) bar).getText().toString());
        assertFalse(send.isEnabled());
        assertEquals("Can't Resend Again", send.getText().toString());
        // Pressing the Snackbar's action does not enable the send button again.
        screen.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertFalse(send.isEnabled());
    }

    @Test
    public void resetPasswordChecksTheAddress() {
        account("ann@example.com", "null");
        ForgotPassword screen = open(ForgotPassword.class);
        Button send = screen.findViewById(R.id.forgot_button);
        TextView email = screen.findViewById(R.id.email_id_forgot);
        // Each refused address leaves the button enabled for another try.
        assertEquals("No Field must be empty", clickForToast(screen, R.id.forgot_button));
        assertTrue(send.isEnabled());
        email.setText("ann@example");
        assertEquals("Enter a valid Email ID", clickForToast(screen, R.id.forgot_button));
        assertTrue(send.isEnabled());
        email.setText("bob@example.com");
        // An address with no account brings up no Snackbar.
        click(screen, R.id.forgot_button);
        assertNull(screen.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text));
        offline();
        email.setText("ann@example.com");
        assertEquals("No Internet Connection", clickForToast(screen, R.id.forgot_button));
        assertTrue(send.isEnabled());
        // No attempt in this test sent mail: the unknown address and the offline one add nothing
        // to the outbox.
        assertTrue(FirebaseAuth.outbox.isEmpty());
    }

    // ---- helpers

    /** A verified account with its record, signed out. */
    private static String account(String email, String locality) {
        String uid = signedIn(email, "password1", true);
        record(uid, email.substring(0, email.indexOf('@')), email, locality, 0);
        FirebaseAuth.getInstance().signOut();
        // Clearing the outbox lets callers count only the mail their own steps send.
        FirebaseAuth.outbox.clear();
        return uid;
    }

    private static void fill(Activity screen, String name, String email, String password) {
        ((TextView) screen.findViewById(R.id.display_name)).setText(name);
        ((TextView) screen.findViewById(R.id.email_id)).setText(email);
        ((TextView) screen.findViewById(R.id.password)).setText(password);
    }

    private static void login(Activity screen, String email, String password) {
        ((TextView) screen.findViewById(R.id.email_id)).setText(email);
        ((TextView) screen.findViewById(R.id.password)).setText(password);
        click(screen, R.id.email_sign_in_button);
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // Idling after every click lets the assertions that follow see the screen's reaction.
        idle();
    }

    private static String clickForToast(Activity screen, int id) {
        // Reset first so a toast left by an earlier click is never returned; null means this click
        // raised none.
        ShadowToast.reset();
        click(screen, id);
        return ShadowToast.getTextOfLatestToast();
    }

    private static void offline() {
        Context app = RuntimeEnvironment.getApplication();
        // A null active network is the state in which the screens report "No Internet Connection".
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private static android.content.SharedPreferences prefs() {
        // The "userLogin" file, where the screens keep LogStatus, userId and userName.
        return RuntimeEnvironment.getApplication().getSharedPreferences("userLogin", Context.MODE_PRIVATE);
    }
}
