package databinding;

import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zensavia.att.da.R;

/**
 * View binding of R.layout.explore (Explore1Activity, Explore2Activity), written by hand since no
 * generator runs here.
 */
public final class ExploreBinding {
    public final FrameLayout root;
    public final TextView label;

    private ExploreBinding(FrameLayout root, TextView label) {
        this.root = root;
        this.label = label;
    }

    public static ExploreBinding inflate(LayoutInflater inflater) {
        FrameLayout root = (FrameLayout) inflater.inflate(R.layout.explore, null, false);
        return new ExploreBinding(root, root.findViewById(R.id.label));
    }
}
