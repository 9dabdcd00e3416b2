/*
 * Declares the rest plugin's three HTTP lookups on the local peer. The ${peer.port} placeholder in
 * each URL is resolved from the peer.port property. The field mappings copy the HTTP code and a
 * response header into named result fields.
 */
package com.garnovel.common.bpe.plugin.httpapp.rest;

import com.garnovel.common.bpe.FlowReq;
import com.garnovel.common.bpe.FlowRes;
import com.garnovel.common.bpe.annotations.FieldMapping;
import com.garnovel.common.bpe.annotations.HttpGet;
import com.garnovel.common.bpe.annotations.HttpPost;
import com.garnovel.common.bpe.annotations.Mapping;

/** The rest plugin's lookups peerRest.find/create/submit on PeerHttpServer (port: peer.port). */
@Mapping
public interface PeerRest {

  @HttpGet("http://127.0.0.1:${peer.port}/items")
  @FieldMapping(name = "status", value = "http.code")
  @FieldMapping(name = "peer", value = "header.X-Peer")
  FlowRes find(FlowReq req);

  @HttpPost("http://127.0.0.1:${peer.port}/orders")
  FlowRes create(FlowReq req);

  /**
   * The explicit contentType makes the plugin send a form-encoded body instead of JSON.
   */
  @HttpPost(value = "http://127.0.0.1:${peer.port}/forms", contentType = "application/x-www-form-urlencoded")
  FlowRes submit(FlowReq req);
}
