package handlers;

import com.google.firebase.auth.FirebaseAuth;
import com.zensavia.core.RootApplication;

/**
 * Guided-tour auth listener: once a user is signed in (at start, from an earlier run, or after
 * createAccount) the content is loaded from the database.
 */
public final class AppAuthStateListener implements FirebaseAuth.AuthStateListener {
    public final RootApplication app;

    public AppAuthStateListener(RootApplication app) {
        this.app = app;
    }

    @Override
    public final void onAuthStateChanged(FirebaseAuth auth) {
        if (auth.getCurrentUser() != null) {
            app.loadContent();
        }
    }
}
