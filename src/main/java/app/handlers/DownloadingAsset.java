/*
 * Mutable record of one asset download's total size and progress so far, both starting at 0;
 * equality and hash use both fields.
 */
package app.handlers;

public final class DownloadingAsset {

    public long size = 0;
    public long progress = 0;

    public DownloadingAsset(int flags) {
    }

    public final String toString() {
        StringBuilder n = new StringBuilder("DownloadingAsset(size=");
        n.append(this.size);
        n.append(", progress=");
        n.append(this.progress);
        n.append(')');
        return n.toString();
    }

    public DownloadingAsset() {
        this(0);
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DownloadingAsset)) {
            return false;
        }
        DownloadingAsset downloadingAsset = (DownloadingAsset) obj;
        return this.size == downloadingAsset.size && this.progress == downloadingAsset.progress;
    }

    public final int hashCode() {
        // With size 2 and progress 3 this gives 2*31 + 3 = 65; both fields feed the hash, so
        // changing either one changes it.
        return Long.hashCode(this.progress) + (Long.hashCode(this.size) * 31);
    }
}
