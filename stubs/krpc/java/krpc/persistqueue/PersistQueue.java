// Stand-in for krpc, written from the project's callers: a queue of strings kept on disk. An item
// stays until it is committed, so items that were taken but not committed come back after a
// restart.
package krpc.persistqueue;

import java.io.IOException;

public interface PersistQueue {

    /** Appends an item; it is on disk when this returns. */
    void put(String item) throws IOException;

    /** Blocks until an item not yet taken exists, takes it and returns its index. */
    long get() throws IOException, InterruptedException;

    /** The item with this index, or null if it is not in the queue. */
    String getString(long idx) throws IOException;

    /** Removes the item for good. */
    void commit(long idx) throws IOException;

    /** True when no uncommitted item is left. */
    boolean empty();

    /** The number of uncommitted items, including taken ones. */
    int size();
}
