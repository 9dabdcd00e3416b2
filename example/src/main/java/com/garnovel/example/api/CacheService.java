package com.garnovel.example.api;

/**
 * The example's Redis service (krpc.services[0]): ids follow the krpc stand-in's convention.
 */
public interface CacheService {
    int serviceId = 101;

    /** Stores the value under the key in Redis and answers it as read back (CacheFlow). */
    int setGetMsgId = 1;

    SetGetRes setGet(SetGetReq req);
}
