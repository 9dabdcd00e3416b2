package com.garnovel.common.bpe;

/**
 * Lets a call for a lookupName be answered without invoking the real service.
 */
public interface ServiceMock {
    /**
     * mock service
     *
     * @param lookupName lookupName
     * @param req        req
     * @return res if mocked
     */
    FlowRes mock(String lookupName, FlowReq req);
}
