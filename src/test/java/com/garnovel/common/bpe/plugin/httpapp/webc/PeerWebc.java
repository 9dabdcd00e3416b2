/*
 * Declares one GET lookup for the webc plugin on the local peer, whose port comes from peer.port,
 * and maps the HTTP code into the status result field.
 */
package com.garnovel.common.bpe.plugin.httpapp.webc;

import com.garnovel.common.bpe.FlowReq;
import com.garnovel.common.bpe.FlowRes;
import com.garnovel.common.bpe.annotations.FieldMapping;
import com.garnovel.common.bpe.annotations.HttpGet;
import com.garnovel.common.bpe.annotations.Mapping;

/** The webc plugin's lookup peerWebc.find on PeerHttpServer (port: peer.port). */
@Mapping
public interface PeerWebc {

  @HttpGet("http://127.0.0.1:${peer.port}/items")
  @FieldMapping(name = "status", value = "http.code")
  FlowRes find(FlowReq req);
}
