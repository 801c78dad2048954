/*
 * Completion listener for two kinds of task. Kind 0 handles the sign-in result: it sets connected
 * and initialized and reloads content. If the main activity is on the retail access code step, it
 * then either reads the store's address once or shows an access code error. Any other kind handles
 * a location request: a returned location is saved with a timestamp, then the device summary is
 * sent and location updates stop whatever the outcome.
 */
package app.handlers;

import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.widget.AppCompatEditText;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.zensavia.att.da.R;
import com.zensavia.core.MainActivity;
import com.zensavia.core.RootApplication;

import app.databinding.ActivityBinding;
import kotlin.jvm.internal.Intrinsics;

public final class TaskCallbackHandler<T> implements OnCompleteListener<T> {

    /**
     * 0 selects sign-in results; every other value takes the location branch.
     */
    public final int kind;
    public final RootApplication application;

    public TaskCallbackHandler(RootApplication rootApplication, int i) {
        this.kind = i;
        this.application = rootApplication;
    }

    @Override // com.google.android.gms.tasks.OnCompleteListener
    public final void onComplete(Task task) {
        switch (this.kind) {
            case 0:
                RootApplication rootApplication = this.application;
                RootApplication rootApplication2 = RootApplication.instance;
                Intrinsics.checkNotNullParameter(rootApplication, "this$0");
                Intrinsics.checkNotNullParameter(task, "it");
                boolean successful = task.isSuccessful();
                // connected follows success alone; the exception is only logged, and only when
                // logging is on.
                rootApplication.connected = successful;
                if (!successful && rootApplication.loggingEnabled) {
                    String str = rootApplication.tag;
                    StringBuilder builder = new StringBuilder("Signed in: ");
                    FirebaseApp app = FirebaseApp.getInstance();
                    FirebaseOptions appOptions = app.getOptions();
                    Intrinsics.checkNotNullExpressionValue(appOptions, "Firebase.app.options");
                    builder.append(appOptions.getProjectId());
                    builder.append(", exception: ");
                    builder.append(task.getException());
                    Log.d(str, builder.toString());
                }
                // A service error while signed out is reported as a network problem.
                rootApplication.initialized = rootApplication.connected || !(task.getException() instanceof FirebaseNetworkException);
                // Content loads whatever the sign-in outcome.
                rootApplication.loadContent();
                MainActivity mainActivity = rootApplication.mainActivity;
                // The access code step is only rechecked when the activity exists and its current
                // step matches; areEqual also handles a null step.
                if (mainActivity != null && Intrinsics.areEqual(mainActivity.currentStep, "enter_retail_access_code")) {
                    ActivityBinding activityBinding = mainActivity.bindingSetup;
                    String str2 = null;
                    if (activityBinding == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("bindingSetup");
                        throw null;
                    }
                    AppCompatEditText appCompatEditText = activityBinding.accessCodeInput;
                    if (appCompatEditText != null) {
                        RootApplication rootApplication3 = mainActivity.app;
                        if (rootApplication3.connected) {
                            DatabaseReference database = rootApplication3.database;
                            if (database == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("database");
                                throw null;
                            }
                            DatabaseReference stores = database.child("stores");
                            FirebaseAuth firebaseAuth = mainActivity.app.auth;
                            if (firebaseAuth != null) {
                                // One read of stores/<uid>/address goes to addressListener; a null
                                // uid becomes the text "null" through String.valueOf.
                                stores.child(String.valueOf(firebaseAuth.getUid())).child("address").addListenerForSingleValueEvent(mainActivity.addressListener);
                                return;
                            } else {
                                Intrinsics.throwUninitializedPropertyAccessException("auth");
                                throw null;
                            }
                        }
                        // Only digit-only input shows an error; an empty field also counts as
                        // digit-only, so it shows one too.
                        if (TextUtils.isDigitsOnly(String.valueOf(appCompatEditText.getText()))) {
                            if (!mainActivity.app.initialized) {
                                str2 = mainActivity.getResources().getString(R.string.network_error);
                            }
                            // A null message is passed when initialized is true, and the network
                            // error text when it is false.
                            mainActivity.showRacError(str2);
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            default:
                RootApplication rootApplication4 = this.application;
                RootApplication rootApplication5 = RootApplication.instance;
                Intrinsics.checkNotNullParameter(rootApplication4, "this$0");
                Intrinsics.checkNotNullParameter(task, "task");
                if (task.isSuccessful()) {
                    // A successful task with a null result leaves the stored coordinates
                    // unchanged.
                    Location location = (Location) task.getResult();
                    if (location != null) {
                        rootApplication4.setValue("lastLat", String.valueOf(location.getLatitude()));
                        rootApplication4.setValue("lastLong", String.valueOf(location.getLongitude()));
                        rootApplication4.setTimestamp("lastLatLongAt");
                    }
                }
                // These also run after a failure, so the summary may carry an older stored
                // position.
                rootApplication4.sendDeviceSummary();
                rootApplication4.stopLocationUpdates();
                return;
        }
    }
}
