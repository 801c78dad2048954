package app.compat;

import android.app.PendingIntent;
import android.os.Bundle;

import androidx.core.app.RemoteInput;
import androidx.core.graphics.drawable.IconCompat;

import com.zensavia.att.da.R;

/**
 * Notification action whose icon always comes from the same drawable; only the title and the
 * intent come from the caller.
 */
public final class NotificationAction {
    public boolean showsUserInterface;
    public IconCompat icon;
    @Deprecated
    public int iconId;
    public CharSequence title;
    public PendingIntent actionIntent;
    public final Bundle extras;
    public final RemoteInput[] inputs;
    public boolean allowGeneratedReplies;
    public final int semanticAction;
    public final boolean contextual;
    public boolean authenticationRequired;

    public NotificationAction(String str, PendingIntent pendingIntent) {
        IconCompat iconCompat = IconCompat.createWithResource(null, "", R.drawable.common_full_open_on_phone);
        Bundle bundle = new Bundle();
        this.showsUserInterface = true;
        this.icon = iconCompat;
        // the id is only copied for icons whose resolved type is 2
        if (iconCompat.getType() == IconCompat.TYPE_RESOURCE) {
            this.iconId = iconCompat.getResId();
        }
        this.title = NotificationCompatBuilder.asCharSequence(str);
        this.actionIntent = pendingIntent;
        this.extras = bundle;
        // No remote inputs and semantic action 0. Replies may be generated, the action is not
        // contextual and needs no authentication.
        this.inputs = null;
        this.allowGeneratedReplies = true;
        this.semanticAction = 0;
        this.showsUserInterface = true;
        this.contextual = false;
        this.authenticationRequired = false;
    }
}
