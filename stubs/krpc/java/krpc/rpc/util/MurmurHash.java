// Stand-in for krpc, written from the project's callers: 64-bit MurmurHash2 (the 64A variant)
// of a string's UTF-8 bytes.
package krpc.rpc.util;

import java.nio.charset.StandardCharsets;

public class MurmurHash {

    private static final long SEED = 0x9747b28cL;
    private static final long M = 0xc6a4a7935bd1e995L;
    private static final int R = 47;

    public static long hash(String s) {
        byte[] data = s.getBytes(StandardCharsets.UTF_8);
        int len = data.length;
        long h = SEED ^ (len * M);
        int blocks = len / 8;
        for (int i = 0; i < blocks; i++) {
            int p = i * 8;
            long k = (data[p] & 0xffL)
                    | (data[p + 1] & 0xffL) << 8
                    | (data[p + 2] & 0xffL) << 16
                    | (data[p + 3] & 0xffL) << 24
                    | (data[p + 4] & 0xffL) << 32
                    | (data[p + 5] & 0xffL) << 40
                    | (data[p + 6] & 0xffL) << 48
                    | (data[p + 7] & 0xffL) << 56;
            k *= M;
            k ^= k >>> R;
            k *= M;
            h ^= k;
            h *= M;
        }
        int tail = blocks * 8;
        switch (len - tail) {
            case 7:
                h ^= (data[tail + 6] & 0xffL) << 48;
            case 6:
                h ^= (data[tail + 5] & 0xffL) << 40;
            case 5:
                h ^= (data[tail + 4] & 0xffL) << 32;
            case 4:
                h ^= (data[tail + 3] & 0xffL) << 24;
            case 3:
                h ^= (data[tail + 2] & 0xffL) << 16;
            case 2:
                h ^= (data[tail + 1] & 0xffL) << 8;
            case 1:
                h ^= data[tail] & 0xffL;
                h *= M;
            default:
                break;
        }
        h ^= h >>> R;
        h *= M;
        h ^= h >>> R;
        return h;
    }
}
