/*
 * Runs as a Firestore transaction function that writes two prepared payloads, a location batch and
 * a breach record, each to its own document reference. The payloads arrive through Ref.ObjectRef
 * holders and are read only when apply runs, so the transaction stores whatever maps the holders
 * carry at that moment. The transaction result is always null.
 */
package app.handlers;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.Transaction;
import com.zensavia.core.RootApplication;

import kotlin.jvm.internal.Ref;

/** Context for uploading a breach report. */
public final class BreachUploadContext implements Transaction.Function<Object> {
  public final DocumentReference batchesRef;
  public final Ref.ObjectRef batchPayload;
  public final RootApplication application;
  public final DocumentReference breachesRef;
  public final Ref.ObjectRef breachPayload;

  public BreachUploadContext(DocumentReference batchesRef, Ref.ObjectRef batchPayload, RootApplication application, DocumentReference breachesRef, Ref.ObjectRef breachPayload) {
    this.batchesRef = batchesRef;
    this.batchPayload = batchPayload;
    this.application = application;
    this.breachesRef = breachesRef;
    this.breachPayload = breachPayload;
  }

  // Both writes go in the one transaction, so either both documents are stored or neither.
  @Override
  public final Object apply(Transaction transaction) {
    transaction.set(this.batchesRef, this.batchPayload.element);
    transaction.set(this.breachesRef, this.breachPayload.element);
    return null;
  }
}
