package app.handlers;

import com.zensavia.core.RootApplication;

/** Context for uploading a breach report. */
public final class BreachUploadContext implements com.google.firebase.firestore.e_2.a_2 {
  /**
   * Carries both destinations and payloads. The batch goes to batchesRef and the breach report to
   * breachesRef, as built in LocationCallback.
   */
  public final com.google.firebase.firestore.a_2 batchesRef;
  public final e7.n_2 batchPayload;
  public final RootApplication application;
  public final com.google.firebase.firestore.a_2 breachesRef;
  public final e7.n_2 breachPayload;

  public BreachUploadContext(com.google.firebase.firestore.a_2 batchesRef, e7.n_2 batchPayload, RootApplication application, com.google.firebase.firestore.a_2 breachesRef, e7.n_2 breachPayload) {
    this.batchesRef = batchesRef;
    this.batchPayload = batchPayload;
    this.application = application;
    this.breachesRef = breachesRef;
    this.breachPayload = breachPayload;
  }
}
