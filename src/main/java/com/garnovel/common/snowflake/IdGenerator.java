package com.garnovel.common.snowflake;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.util.Date;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Snowflake ids: a positive long made of, from high to low bits, the milliseconds since the epoch,
 * the datacenter id, the worker id and a per-millisecond sequence. Ids of one generator grow
 * strictly; generators with different worker or datacenter ids never give the same id. When a
 * millisecond's sequence is used up, nextId waits for the next millisecond.
 */
public class IdGenerator {
    /** The default epoch, 2018-01-01T00:00:00Z. */
    public static final long DEFAULT_EPOCH = 1514764800000L;

    private final long workerId;
    private final long datacenterId;
    private final boolean randomSequenceStart;
    private final long maxBackwardMillis;
    private final long epoch;
    private final long workerIdShift;
    private final long datacenterIdShift;
    private final long timestampShift;
    private final long sequenceMask;

    private long lastTimestamp = -1L;
    private long sequence;

    /**
     * 5 worker bits, 5 datacenter bits, 12 sequence bits; the worker id comes from the process id
     * and the datacenter id from the host name.
     */
    public IdGenerator() {
        this(processId() & 31, hostHash() & 31, false, 5L, null, 5L, 5L, 12L);
    }

    /**
     * @param randomSequenceStart start each millisecond's sequence at a random value in the lower
     *        half of its range instead of 0, so ids spread over id % n even at low rates
     * @param maxBackwardMillis a clock step back up to this many milliseconds is waited out; a
     *        larger one makes nextId throw IllegalStateException
     * @param epoch the time the timestamp part counts from; null means DEFAULT_EPOCH
     */
    public IdGenerator(long workerId, long datacenterId, boolean randomSequenceStart, long maxBackwardMillis,
            Date epoch, long workerIdBits, long datacenterIdBits, long sequenceBits) {
        if (workerIdBits < 0 || datacenterIdBits < 0 || sequenceBits < 0
                || workerIdBits + datacenterIdBits + sequenceBits > 22) {
            throw new IllegalArgumentException("worker, datacenter and sequence bits must be 0 or more and 22 at most together");
        }
        if (workerId < 0 || workerId >= (1L << workerIdBits)) {
            throw new IllegalArgumentException("workerId " + workerId + " does not fit in " + workerIdBits + " bits");
        }
        if (datacenterId < 0 || datacenterId >= (1L << datacenterIdBits)) {
            throw new IllegalArgumentException("datacenterId " + datacenterId + " does not fit in " + datacenterIdBits + " bits");
        }
        this.workerId = workerId;
        this.datacenterId = datacenterId;
        this.randomSequenceStart = randomSequenceStart;
        this.maxBackwardMillis = Math.max(0, maxBackwardMillis);
        this.epoch = epoch == null ? DEFAULT_EPOCH : epoch.getTime();
        this.sequenceMask = (1L << sequenceBits) - 1;
        this.workerIdShift = sequenceBits;
        this.datacenterIdShift = sequenceBits + workerIdBits;
        this.timestampShift = sequenceBits + workerIdBits + datacenterIdBits;
    }

    public synchronized long nextId() {
        long timestamp = currentMillis();
        if (timestamp < lastTimestamp) {
            long back = lastTimestamp - timestamp;
            if (back > maxBackwardMillis) {
                throw new IllegalStateException("clock moved backwards by " + back + " ms");
            }
            timestamp = waitUntil(lastTimestamp);
        }
        if (timestamp == lastTimestamp) {
            sequence++;
            if (sequence > sequenceMask) {
                timestamp = waitUntil(lastTimestamp + 1);
                sequence = firstSequence();
            }
        } else {
            sequence = firstSequence();
        }
        lastTimestamp = timestamp;
        long millis = timestamp - epoch;
        if (millis < 0 || (millis >>> (63 - timestampShift)) != 0) {
            throw new IllegalStateException("time " + timestamp + " is out of range for epoch " + epoch);
        }
        return (millis << timestampShift) | (datacenterId << datacenterIdShift) | (workerId << workerIdShift) | sequence;
    }

    /** The clock, in epoch milliseconds. */
    protected long currentMillis() {
        return System.currentTimeMillis();
    }

    private long firstSequence() {
        return randomSequenceStart ? ThreadLocalRandom.current().nextLong((sequenceMask >> 1) + 1) : 0;
    }

    private long waitUntil(long millis) {
        long now = currentMillis();
        while (now < millis) {
            if (millis - now > 1) {
                try {
                    Thread.sleep(millis - now - 1);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException("interrupted while waiting for the clock", e);
                }
            } else {
                Thread.onSpinWait();
            }
            now = currentMillis();
        }
        return now;
    }

    private static long processId() {
        try {
            return ProcessHandle.current().pid();
        } catch (Exception e) {
            return ManagementFactory.getRuntimeMXBean().getName().hashCode() & Long.MAX_VALUE;
        }
    }

    private static long hostHash() {
        try {
            return InetAddress.getLocalHost().getHostName().hashCode() & Long.MAX_VALUE;
        } catch (Exception e) {
            return 0;
        }
    }
}
