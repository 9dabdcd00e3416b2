// Stand-in for krpc, written from the project's callers: opens the persistent queues kept under a
// data directory. Each queue is a sub-directory holding one file per uncommitted item, named by
// the item's index; commit deletes the file.
package krpc.persistqueue.impl;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Stream;

import krpc.persistqueue.PersistQueue;

public class PersistQueueManagerImpl {

    private static final String DATA_SUFFIX = ".dat";
    private static final String TMP_SUFFIX = ".tmp";

    private String dataDir;
    private int cacheSize = 100;
    private final Map<String, FileQueue> queues = new TreeMap<>();
    private boolean closed;

    public void setDataDir(String dataDir) {
        this.dataDir = dataDir;
    }

    /** How many item contents each queue keeps in memory. */
    public void setCacheSize(int cacheSize) {
        this.cacheSize = cacheSize;
    }

    /** Creates the data directory and opens every queue found in it. */
    public synchronized void init() throws IOException {
        if (dataDir == null || dataDir.isEmpty()) {
            throw new IOException("dataDir is not set");
        }
        Path dir = Paths.get(dataDir);
        Files.createDirectories(dir);
        if (!Files.isWritable(dir)) {
            throw new IOException("dataDir is not writable: " + dir);
        }
        closed = false;
        try (Stream<Path> s = Files.list(dir)) {
            for (Path p : (Iterable<Path>) s::iterator) {
                if (Files.isDirectory(p)) {
                    String name = p.getFileName().toString();
                    if (!queues.containsKey(name)) {
                        queues.put(name, new FileQueue(p, cacheSize));
                    }
                }
            }
        }
    }

    /** Returns the queue, creating it when it does not exist yet. */
    public synchronized PersistQueue getQueue(String name) throws IOException {
        if (closed) {
            throw new IOException("queue manager is closed");
        }
        FileQueue q = queues.get(name);
        if (q == null) {
            if (name == null || name.isEmpty() || name.equals(".") || name.equals("..")
                    || name.contains("/") || name.contains(File.separator)) {
                throw new IOException("invalid queue name: " + name);
            }
            Path p = Paths.get(dataDir, name);
            Files.createDirectories(p);
            q = new FileQueue(p, cacheSize);
            queues.put(name, q);
        }
        return q;
    }

    public synchronized List<String> getQueueNames() {
        return new ArrayList<>(queues.keySet());
    }

    /** Closes every queue; a get() waiting on one of them ends with InterruptedException. */
    public synchronized void close() {
        closed = true;
        for (FileQueue q : queues.values()) {
            q.close();
        }
        queues.clear();
    }

    private static final class FileQueue implements PersistQueue {

        private final Path dir;
        private final int cacheSize;
        /** Uncommitted items not yet taken by get(). */
        private final TreeSet<Long> waiting = new TreeSet<>();
        /** Items taken by get() and not committed. */
        private final Set<Long> taken = new HashSet<>();
        private final Map<Long, String> cache;
        private long nextIdx = 1;
        private boolean closed;

        FileQueue(Path dir, int cacheSize) throws IOException {
            this.dir = dir;
            this.cacheSize = Math.max(cacheSize, 0);
            this.cache = new LinkedHashMap<Long, String>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<Long, String> eldest) {
                    return size() > FileQueue.this.cacheSize;
                }
            };
            try (Stream<Path> s = Files.list(dir)) {
                for (Path p : (Iterable<Path>) s::iterator) {
                    String fn = p.getFileName().toString();
                    if (fn.endsWith(TMP_SUFFIX)) {
                        Files.deleteIfExists(p); // a put that did not finish
                        continue;
                    }
                    if (!fn.endsWith(DATA_SUFFIX)) {
                        continue;
                    }
                    try {
                        long idx = Long.parseLong(fn.substring(0, fn.length() - DATA_SUFFIX.length()));
                        waiting.add(idx);
                        nextIdx = Math.max(nextIdx, idx + 1);
                    } catch (NumberFormatException e) {
                        // not an item file
                    }
                }
            }
        }

        private Path file(long idx) {
            return dir.resolve(idx + DATA_SUFFIX);
        }

        @Override
        public void put(String item) throws IOException {
            long idx;
            synchronized (this) {
                checkOpen();
                idx = nextIdx++;
            }
            byte[] bytes = (item == null ? "" : item).getBytes(StandardCharsets.UTF_8);
            Path tmp = dir.resolve(idx + TMP_SUFFIX);
            try (FileChannel ch = FileChannel.open(tmp, StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                    StandardOpenOption.TRUNCATE_EXISTING)) {
                ByteBuffer buf = ByteBuffer.wrap(bytes);
                while (buf.hasRemaining()) {
                    ch.write(buf);
                }
                ch.force(true);
            }
            Files.move(tmp, file(idx), StandardCopyOption.ATOMIC_MOVE);
            synchronized (this) {
                if (cacheSize > 0) {
                    cache.put(idx, item == null ? "" : item);
                }
                waiting.add(idx);
                notifyAll();
            }
        }

        @Override
        public synchronized long get() throws IOException, InterruptedException {
            while (waiting.isEmpty()) {
                checkOpen();
                wait();
                if (closed) {
                    throw new InterruptedException("queue closed");
                }
            }
            checkOpen();
            long idx = waiting.pollFirst();
            taken.add(idx);
            return idx;
        }

        @Override
        public String getString(long idx) throws IOException {
            synchronized (this) {
                checkOpen();
                if (!waiting.contains(idx) && !taken.contains(idx)) {
                    return null;
                }
                String s = cache.get(idx);
                if (s != null) {
                    return s;
                }
            }
            try {
                return new String(Files.readAllBytes(file(idx)), StandardCharsets.UTF_8);
            } catch (java.nio.file.NoSuchFileException e) {
                return null;
            }
        }

        @Override
        public void commit(long idx) throws IOException {
            synchronized (this) {
                checkOpen();
                cache.remove(idx);
            }
            Files.deleteIfExists(file(idx));
            synchronized (this) {
                taken.remove(idx);
                waiting.remove(idx);
            }
        }

        @Override
        public synchronized boolean empty() {
            return waiting.isEmpty() && taken.isEmpty();
        }

        @Override
        public synchronized int size() {
            return waiting.size() + taken.size();
        }

        synchronized void close() {
            closed = true;
            cache.clear();
            notifyAll();
        }

        private void checkOpen() throws IOException {
            if (closed) {
                throw new IOException("queue closed: " + dir.getFileName());
            }
        }
    }
}
