/*
 * Stand-in for the LG swivel (multiscreen) device SDK (not served): only what the app calls. The
 * posture callback casts itself to SwivelCallbackImpl and reports the swivel state to its outer
 * SwivelCallback; RootApplication.isLgDualScreen asks isSwivelMode(). There is no LG system service
 * here, so the swivel state is the system property swivel.mode: "true" is swivelled, anything else
 * (or unset) is normal mode.
 */
package swivel;

public class SwivelController {
    public static boolean isSwivelMode() {
        return Boolean.getBoolean("swivel.mode");
    }

    public abstract static class SwivelCallback {
        public abstract void onSwivelChanged(int state);

        public static class SwivelCallbackImpl extends posture.PostureStateCallback {
            public final SwivelCallback outer;

            public SwivelCallbackImpl(SwivelCallback outer) {
                this.outer = outer;
            }
        }
    }
}
