package com.garnovel.example.api;

/**
 * The example's SQL service (krpc.services[1]): ids follow the krpc stand-in's convention.
 */
public interface MemoService {
    int serviceId = 102;

    /** Inserts a memo into MariaDB and answers the row as read back (MemoFlow). */
    int saveMsgId = 1;

    MemoRes save(MemoReq req);
}
