package com.kakao.ad.adid;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * A cache which stores data as journal. This class supports simple operations such as adding
 * the entry and trimming and provides a reader of the entries. Note that only one reader per
 * the entry can exist at one time. ex) Adding and reading more than one message at a same time is
 * supported, reading same message with multiple readers at a time is not supported.
 *
 * When you open the reader and no error occurs, the reader should be closed or the entry removed
 * by the proper methods. An unclosed reader keeps its entry marked as being read.
 *
 * The class uses a single journal file which holds the data of every entry. Changing
 * date/time might affect which entries are treated as expired.
 *
 * The file structure of journal is like below:
 *
 *   0. format_version  --> version of the format (always one line, this version name is "com.kakao.ad.signature.v1")
 *   1. blank line
 *   2. timestamp data ADDED    --> the data is added at the timestamp
 *   3. timestamp data REMOVED  --> the data is removed at the timestamp
 *
 * This class is not thread safe so only single context can manipulate cache.
 */
public final class JournalCache {

    /**
     * Trimming drops the oldest entries until the summed entry size is at or below this; the size
     * is measured in Java chars, so 4 mbyte here means 4 * 1024 * 1024 = 4194304 chars.
     */
    private static final long MAX_SIZE_DEFAULT = 1024 * 1024 * 4L; // 4 mbyte
    private static final long MAX_AGE_DEFAULT = TimeUnit.DAYS.toMillis(1); // 1 day

    private static final String JOURNAL_FILE_NAME = "event_journal";
    private static final String TEMP_FILE_EXT = ".tmp";
    private static final String BACKUP_FILE_EXT = ".bkp";

    /**
     * Must match the first journal line exactly, or readJournal rejects the file and the
     * constructor deletes it and starts with an empty cache.
     */
    private static final String JOURNAL_HEADER = "com.kakao.ad.signature.v1";

    private static final String ACTION_ADD = "ADDED";
    private static final String ACTION_REMOVE = "REMOVED";

    /**
     * A rebuild also needs at least this many redundant lines, so a small journal is never
     * rewritten just because it holds stale lines.
     */
    private static final int REBUILD_COUNT_LIMIT = 1000;

    /** The maximum amount of data the cache is allocated to have when trimming. */
    private final long maxSize;
    /** The maximum period of allowed age of data when trimming. */
    private final long maxAge;

    /** The journal file which is written as an event journal. */
    private final File journalFile;
    /** The journal file which is being used during rebuilding. */
    private final File journalTempFile;
    /** The backup file of the journal file. */
    private final File backupFile;

    private File directory;

    private final EntryList entries;
    private BufferedWriter writer;

    private long cacheSize;
    private int redundantCount;

    /**
     * An entry of the cache.
     */
    public static final class Entry {

        /** Whether the current entry is opened for reading or not. */
        private boolean reading;
        /** The timestamp of data. */
        private final long timestamp;
        /** The data added to the journal. */
        private final String data;
        /** The size of data in the entry. */
        private final long size;

        /**
         * Size counts UTF-16 chars, not encoded bytes, so multi-byte UTF-8 data uses more disk
         * than cacheSize shows.
         */
        public Entry(long timestamp, String data) {
            this.timestamp = timestamp;
            this.data = data;
            this.size = data.length();
        }

        public final String getData() {
            return data;
        }

        public final void setReading(boolean reading) {
            this.reading = reading;
        }

        public final boolean getReading() {
            return reading;
        }

        public final long getSize() {
            return size;
        }

        public final long getTimestamp() {
            return timestamp;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Entry)) {
                return false;
            }
            Entry entry = (Entry) other;
            // Equality ignores the reading flag, so a REMOVED line drops the first list entry with
            // the same timestamp and data, whichever entry that is.
            return timestamp == entry.timestamp && data.equals(entry.data);
        }

        @Override
        public int hashCode() {
            int result = (int) (timestamp ^ (timestamp >>> 32));
            result = 31 * result + data.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return "Entry(timestamp=" + timestamp + ", data=" + data + ")";
        }
    }

    /**
     * A reader interface to read the entry from the queue. Reading entry always should be closed
     * after using.
     */
    public interface EntryReader {

        String getData();

        void close() throws IOException;

        void remove() throws IOException;
    }

    public JournalCache(String directoryPath, long maxSize, long maxAge) {
        try {
            this.maxSize = maxSize;
            this.maxAge = maxAge;
            this.directory = new File(directoryPath);

            this.journalFile = new File(directory, JOURNAL_FILE_NAME);
            this.journalTempFile = new File(directory, JOURNAL_FILE_NAME + TEMP_FILE_EXT);
            this.backupFile = new File(directory, JOURNAL_FILE_NAME + BACKUP_FILE_EXT);

            this.entries = new EntryList();

            // create directory
            if (!directory.exists() && !directory.mkdirs()) {
                throw new IOException("Failed to create the cache directory [path = " + directory + "]");
            }

            // open backup file if exists
            if (backupFile.exists()) {
                if (journalFile.exists()) {
                    backupFile.delete();
                } else {
                    backupFile.renameTo(journalFile);
                }
            }

            // Prefer to pick up where we left off.
            if (journalFile.exists()) {
                try {
                    readJournal();
                    writer = openWriter(journalFile, true);
                    // Returning here skips rebuildJournal, so redundant lines read from the file
                    // stay in place until trim starts a rebuild.
                    return; // read successfully
                } catch (IOException e) {
                    // if IO error occurs the journal is treated as corrupt
                    System.err.println(journalFile + " is corrupt, removing :: " + e);
                    journalFile.delete();
                    while (!entries.isEmpty()) {
                        entries.remove(0);
                    }
                    cacheSize = 0;
                    redundantCount = 0;
                }
            }

            // Create a new empty cache.
            rebuildJournal();
        } catch (IOException e) {
            // Checked IO failures leave the constructor unchecked; callers get the IOException
            // with no throws clause.
            throw sneakyThrow(e);
        }
    }

    /**
     * Uses the default max size for bit 2 and the default max age for bit 4 of the mask.
     */
    public JournalCache(String directoryPath, long maxSize, long maxAge, int defaultMask, kotlin.jvm.internal.DefaultConstructorMarker marker) {
        // The mask bits only replace the given values with the defaults. Only bits 2 and 4 are
        // tested, and marker is never read.
        this(directoryPath,
                (defaultMask & 2) != 0 ? MAX_SIZE_DEFAULT : maxSize,
                (defaultMask & 4) != 0 ? MAX_AGE_DEFAULT : maxAge);
    }

    /**
     * Read the whole journal file and put it to entries. If it finds corrupted or broken entry
     * throw [IOException].
     */
    private void readJournal() throws IOException {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(journalFile), StandardCharsets.UTF_8), 8192)) {
            // first line is version, second line must be blank.
            String versionLine = reader.readLine();
            String blankLine = reader.readLine();
            // A null or non-matching header means a truncated or foreign file; the IOException
            // leads the constructor to delete it.
            if (!JOURNAL_HEADER.equals(versionLine) || blankLine == null || !kotlin.text.StringsKt.isBlank(blankLine)) {
                throw new IOException("unexpected journal header: [\"" + versionLine + "\", \"" + blankLine + "\"]");
            }

            int lineCount = 0;
            String line;
            while ((line = reader.readLine()) != null) {
                parseLine(line);
                lineCount++;
            }

            for (Entry entry : entries) {
                cacheSize += entry.getSize();
            }
            // Every journal line that is not a live entry counts as redundant. Example: 10 ADDED
            // and 4 REMOVED lines leave 6 entries, so 14 - 6 = 8 redundant.
            redundantCount = lineCount - entries.size();
        }

        // Remove the temp file left by a rebuild.
        if (journalTempFile.exists()) {
            journalTempFile.delete();
        }
    }

    /**
     * Add a line to the writer and add new line char
     */
    private BufferedWriter writeLine(BufferedWriter writer, String line) throws IOException {
        writer.write(line);
        writer.newLine();
        return writer;
    }

    /**
     * Open a [BufferedWriter] to the file
     *
     * @param append If true, it will writes to the end of file rather than the beginning
     */
    private BufferedWriter openWriter(File file, boolean append) throws FileNotFoundException {
        return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, append), StandardCharsets.UTF_8), 8192);
    }

    /**
     * Add an entry for caching.
     *
     * @param timestamp The timestamp of data.
     * @param data The data added to the entry.
     */
    public final void addEntry(long timestamp, String data) throws IOException {
        try {
            checkOpen();
            Entry entry = new Entry(timestamp, data);
            entries.add(entry);
            cacheSize += entry.getSize();

            BufferedWriter writer = this.writer;
            if (writer == null) {
                throw new NullPointerException();
            }
            // Flushing after each line keeps the journal on disk in step with memory, so a crash
            // loses at most the line being written.
            writeLine(writer, entry.getTimestamp() + " " + entry.getData() + " " + ACTION_ADD).flush();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Remove the entry and write the removal to the journal.
     *
     * @param index The index of entries to be removed.
     */
    private void removeEntry(int index) {
        try {
            checkOpen();
            // The entry leaves memory before its REMOVED line is written. If the write fails,
            // memory and journal disagree until the next rebuild.
            Entry entry = entries.remove(index);
            cacheSize -= entry.getSize();
            redundantCount++;

            BufferedWriter writer = this.writer;
            if (writer == null) {
                throw new NullPointerException();
            }
            writeLine(writer, entry.getTimestamp() + " " + entry.getData() + " " + ACTION_REMOVE).flush();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Delete the file. If the file exists, but failed to delete, throw [IOException].
     */
    private void deleteFile(File file) throws IOException {
        if (file.exists() && !file.delete()) {
            throw new IOException("Failed to delete the file(" + file + ")");
        }
    }

    /**
     * Parse one line of the journal file and add the operations to entries.
     *
     * @throws IOException if journal file is broken.
     */
    private void parseLine(String line) throws IOException {
        int firstSpaceIndex = line.indexOf(' ');
        if (firstSpaceIndex == -1) {
            throw new IOException("unexpected journal line: " + line);
        }

        long timestamp;
        try {
            timestamp = Long.parseLong(line.substring(0, firstSpaceIndex));
        } catch (NumberFormatException e) {
            throw new IOException("unexpected journal line: " + line);
        }

        // lastIndexOf makes the action the last token, so data may hold spaces but not a line
        // break. The check also rejects empty data.
        int secondSpaceIndex = line.lastIndexOf(' ');
        if (secondSpaceIndex == -1 || firstSpaceIndex + 1 >= secondSpaceIndex) {
            throw new IOException("unexpected journal line: " + line);
        }

        String data = line.substring(firstSpaceIndex + 1, secondSpaceIndex);

        int actionLength = line.length() - secondSpaceIndex - 1;
        // The length test stops a token like "XADDED" from matching through endsWith.
        if (actionLength == ACTION_ADD.length() && line.endsWith(ACTION_ADD)) {
            entries.add(new Entry(timestamp, data));
        } else {
            if (actionLength != ACTION_REMOVE.length() || !line.endsWith(ACTION_REMOVE)) {
                throw new IOException("unexpected journal line: " + line);
            }
            // A REMOVED line with no matching entry is ignored, not treated as corruption.
            entries.remove(new Entry(timestamp, data));
        }
    }

    /**
     * Expired judgment whether the entry has expired with [maxAge]
     */
    private boolean isExpired(long timestamp) {
        long now = System.currentTimeMillis();

        long gap = now - timestamp;
        // A timestamp in the future, giving a negative gap, also counts as expired, so a clock set
        // back can expire every entry.
        return 0 > gap || maxAge < gap;
    }

    /**
     * Create a new journal that omits redundant and removed entries.
     * And be careful until the journal renaming, the file should not be corrupted
     */
    private void rebuildJournal() {
        try {
            // The append writer is closed first so no buffered line reaches the old journal after
            // it is renamed.
            if (writer != null) {
                writer.close();
            }

            // write entries out to temp file
            try (BufferedWriter tempWriter = new BufferedWriter(
                    new OutputStreamWriter(new FileOutputStream(journalTempFile), StandardCharsets.UTF_8), 8192)) {
                // The writer appends a line separator, and newLine adds one more, producing the
                // blank second line readJournal requires.
                writeLine(tempWriter, JOURNAL_HEADER);
                tempWriter.newLine(); // blank second line

                // Only live entries are written, as ADDED lines in list order, so the new journal
                // has no redundant lines.
                for (Entry entry : entries) {
                    writeLine(tempWriter, entry.getTimestamp() + " " + entry.getData() + " " + ACTION_ADD);
                }
            }

            // rename current journal to backup
            if (journalFile.exists()) {
                deleteFile(backupFile);
                journalFile.renameTo(backupFile);
            }

            // cleaning up
            journalTempFile.renameTo(journalFile);
            deleteFile(backupFile);

            writer = openWriter(journalFile, true);
            redundantCount = 0;
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * If both of the following two conditions are true, it will rebuild.
     *
     * 1. The redundancy of the journal is at least [REBUILD_COUNT_LIMIT]
     * 2. The total number of entries is not greater than the number of redundancy
     */
    private boolean needsRebuild() {
        // Rebuilding only when stale lines are at least as many as live entries, and at least
        // 1000, keeps the rewrite cost in proportion to the file size.
        return redundantCount >= REBUILD_COUNT_LIMIT && redundantCount >= entries.size();
    }

    /**
     * A checking validation whether [writer] is open or not. If [writer] is null,
     * a [IllegalArgumentException] will be thrown.
     */
    private void checkOpen() {
        // The writer is null only if construction did not finish; nothing shown closes the cache.
        if (writer == null) {
            throw new IllegalArgumentException("Cache is already closed");
        }
    }

    /**
     * Open an entry reader for the first entry which is not being read. If every entry is already
     * being read, returns null
     *
     * @throws IllegalArgumentException if the cache is closed
     * @return An EntryReader that can read or remove data
     */
    public final EntryReader openReader() {
        checkOpen();
        Entry found = null;
        // The list is sorted by timestamp, so this returns the oldest entry not already being
        // read.
        for (Entry candidate : entries) {
            if (!candidate.getReading()) {
                found = candidate;
                break;
            }
        }
        final Entry entry = found;
        if (entry != null) {
            entry.setReading(true);

            return new EntryReader() {
                // The data is captured when the reader opens; later removal of the entry does not
                // change what getData returns.
                private final long timestamp = entry.getTimestamp();
                private final String data = entry.getData();

                private void checkNotClosed() {
                    if (!entry.getReading()) {
                        throw new IllegalStateException("Reader is already closed");
                    }
                }

                @Override
                public String getData() {
                    return data;
                }

                @Override
                public void close() {
                    checkOpen();
                    checkNotClosed();
                    entry.setReading(false);
                }

                @Override
                public void remove() {
                    checkOpen();
                    checkNotClosed();
                    // The entry may already have been trimmed while open; then only the reading
                    // flag is cleared and no REMOVED line is written.
                    int index = entries.indexOf(entry);
                    if (index >= 0) {
                        removeEntry(index);
                    }
                    entry.setReading(false);
                }
            };
        }

        return null;
    }

    /**
     * Trim the cache. Trimming means removing the expired entries or reducing the overall size.
     */
    public final void trim() throws IOException {
        checkOpen();

        // The list is sorted, so expiry is checked from the oldest end and stops at the first
        // entry that is still fresh. Entries being read are removed too.
        while (!entries.isEmpty() && isExpired(entries.get(0).getTimestamp())) {
            removeEntry(0);
        }

        // Oldest entries go first until the total fits; this can empty the list if one entry alone
        // exceeds maxSize.
        while (!entries.isEmpty() && cacheSize > maxSize) {
            // remove an entry until the over size gets resolved
            removeEntry(0);
        }

        if (needsRebuild()) {
            rebuildJournal();
        }
    }

    /**
     * Check whether the trim operation must be done.
     * If the oldest entry is expired or the overall size is exceeded or the journal gets too big,
     * this function returns true.
     *
     * @return true if any of the conditions above is satisfied, false otherwise
     */
    public final boolean shouldTrim() {
        // Unlike trim, this only checks the first entry and does not change anything.
        if (!entries.isEmpty() && (isExpired(entries.get(0).getTimestamp()) || cacheSize > maxSize)) {
            return true;
        }
        return needsRebuild();
    }

    /**
     * Rethrows a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generic erasure makes the cast unchecked, so the checked exception is thrown as it is;
        // the return type only lets callers write throw.
        throw (T) thrown;
    }
}
