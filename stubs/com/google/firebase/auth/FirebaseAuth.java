// Stand-in for firebase-auth (not served by the registry): accounts in <cloud.dir>/auth/users.json, the signed-in uid in <cloud.dir>/auth/current_user.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    private static FirebaseAuth instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<AuthStateListener> listeners = new ArrayList<>();

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    /** The folder is looked up at each access: system property cloud.dir, else files/cloud of the app. */
    private static File authDir() {
        String dir = System.getProperty("cloud.dir");
        File cloud = dir != null ? new File(dir) : new File(FirebaseApp.getInstance().getApplicationContext().getFilesDir(), "cloud");
        return new File(cloud, "auth");
    }

    /**
     * users.json maps each email to {"uid": ..., "password": ...}. A new email gets an account; an email already
     * there signs in when the password matches and fails when it does not. Either way the account is signed in.
     */
    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        try {
            File file = new File(authDir(), "users.json");
            Map<String, Map<String, String>> users = new LinkedHashMap<>();
            if (file.exists()) {
                try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                    users = new Gson().fromJson(reader, new TypeToken<LinkedHashMap<String, Map<String, String>>>() {}.getType());
                }
            }
            Map<String, String> user = users.get(email);
            if (user == null) {
                user = new LinkedHashMap<>();
                user.put("uid", UUID.randomUUID().toString().replace("-", ""));
                user.put("password", password);
                users.put(email, user);
                file.getParentFile().mkdirs();
                try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
                    new Gson().toJson(users, writer);
                }
            } else if (!password.equals(user.get("password"))) {
                return Tasks.forException(new FirebaseAuthException("ERROR_WRONG_PASSWORD", "The password is invalid for " + email + "."));
            }
            FirebaseUser signedIn = new FirebaseUser(user.get("uid"));
            Files.write(new File(authDir(), "current_user").toPath(), signedIn.getUid().getBytes(StandardCharsets.UTF_8));
            for (AuthStateListener listener : listeners) {
                mainHandler.post(() -> listener.onAuthStateChanged(this));
            }
            return Tasks.forResult(() -> signedIn);
        } catch (IOException | JsonParseException e) {
            return Tasks.forException(e);
        }
    }

    /** The listener is told the current state at once, then on each sign-in. */
    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        mainHandler.post(() -> listener.onAuthStateChanged(this));
    }

    /** The account last signed in, kept over restarts as Firebase keeps it; null before any sign-in. */
    public FirebaseUser getCurrentUser() {
        File file = new File(authDir(), "current_user");
        try {
            return file.exists() ? new FirebaseUser(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : null;
        } catch (IOException e) {
            return null;
        }
    }

    public String getUid() {
        FirebaseUser user = getCurrentUser();
        return user == null ? null : user.getUid();
    }
}
