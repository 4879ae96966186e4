/*
 * Shared setup for the tests. reset clears Firebase auth, database and storage and initialises the
 * app again; put and value write and read database paths; signedIn and record build accounts; open
 * and next start screens and name what they launched. Listener callbacks and screen work run on
 * the main Looper, so each step that reads a result first calls idle, while put does not idle
 * itself.
 */
package com.welleto.locality;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Shared steps of the tests: a clean world, accounts, data, screens and the main Looper. */
final class Fixtures {
    private Fixtures() {
    }

    static void reset() {
        FirebaseAuth.resetForTests();
        FirebaseDatabase.resetForTests();
        FirebaseStorage.resetForTests();
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
    }

    static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** Creates an account, signs it in and, if asked, plays the click on the verification mail. */
    static String signedIn(String email, String password, boolean verified) {
        // Creating the account also makes it the current user, whose uid is returned.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password);
        idle();
        if (verified) {
            FirebaseAuth.getInstance().getCurrentUser().sendEmailVerification();
            idle();
            // The newest outbox entry is taken as the verification mail, and everything after its
            // last colon is applied as the action code.
            String mail = FirebaseAuth.outbox.get(FirebaseAuth.outbox.size() - 1);
            FirebaseAuth.getInstance().applyActionCode(mail.substring(mail.lastIndexOf(':') + 1));
            idle();
        }
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /** The userDetails record as CreateAccount writes it, with the given locality fields. */
    static void record(String uid, String name, String email, String locality, Object temp) {
        String at = "userDetails/" + uid + "/";
        put(at + "Gender", "not specified");
        put(at + "Email", email);
        // The name is stored in lower case, so lists show it that way.
        put(at + "Name", name.toLowerCase());
        put(at + "Policy Agreement", Boolean.TRUE);
        put(at + "Verified", "false");
        put(at + "Signed In", "false");
        put(at + "Locality", locality);
        put(at + "TempLocality", temp);
        put(at + "Manager", 0);
        put(at + "Id", uid);
        idle();
    }

    static void put(String path, Object value) {
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
    }

    /** The stored value at path, as the app's listeners get it. */
    static Object value(String path) {
        final Object[] seen = new Object[1];
        // A single-value listener fills seen, and idle delivers the callback; a missing path or a
        // cancel leaves null.
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                seen[0] = dataSnapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        idle();
        return seen[0];
    }

    static <T extends Activity> T open(Class<T> screen) {
        return open(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup runs create, start and resume and makes the view visible; idle then delivers the
        // callbacks this queued.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /** The class name of the next screen that activity started, or null. */
    static String next(Activity activity) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        // getNextStartedActivity removes the intent it returns, so repeated calls step through the
        // launches. For a class in this package, getShortClassName gives ".adminPanel", and
        // dropping the dots leaves "adminPanel".
        return started == null || started.getComponent() == null ? null : started.getComponent().getShortClassName().replace(".", "");
    }
}
