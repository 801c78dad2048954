/*
 * Stand-in for the LG swivel (multiscreen) device SDK (not served): only what the app calls. The
 * posture callback casts itself to SwivelCallbackImpl and reports the swivel state to its outer
 * SwivelCallback; RootApplication.isLgDualScreen asks isSwivelMode(). Without the LG system
 * service there is no swivelled second screen, so isSwivelMode() reports false.
 */
package swivel;

public class SwivelController {
    public static boolean isSwivelMode() {
        return false;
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
