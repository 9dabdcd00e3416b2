package com.garnovel.common.bpe.plugin.httpapp.rest;

import com.garnovel.common.bpe.annotations.Krpc2Http;

/** orderKrpc.find: a JSON POST to ${peer.url}orderservice/find. */
@Krpc2Http(serviceName = "orderservice", domainUrlProperty = "peer.url")
public interface OrderKrpc {
  void find();
}
