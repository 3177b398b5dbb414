/*
 * Search-history entry pairing an integer id with a non-null keyword, compared by value.
 */
package app.model;

import kotlin.jvm.internal.Intrinsics;

public final class SearchHistory {
    public int historyId;
    public String keyWord;

    public SearchHistory(int historyId, String keyWord) {
        // A null keyWord is rejected with an exception before any field is set.
        Intrinsics.checkNotNullParameter(keyWord, "keyWord");
        this.historyId = historyId;
        this.keyWord = keyWord;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SearchHistory)) {
            return false;
        }
        SearchHistory searchHistory = (SearchHistory) other;
        if (this.historyId != searchHistory.historyId) {
            return false;
        }
        return Intrinsics.areEqual(this.keyWord, searchHistory.keyWord);
    }

    /**
     * keyWord's hash plus 31 times historyId; id 2 with keyword "a" (hash 97) gives 97 + 62 = 159.
     */
    public int hashCode() {
        return this.keyWord.hashCode() + (this.historyId * 31);
    }

    public String toString() {
        return android.support.v4.media.TextAndTotals.newBuilder("SearchHistory(id=").append(this.historyId).append(", keyWord=").append(this.keyWord).append(')').toString();
    }
}
