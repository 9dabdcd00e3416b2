/*
 * Boots a Spring context with the BPE engine over the mapping interfaces in httpapp and sends flow
 * calls through engine.receiveMessage to a local PeerHttpServer. The peer starts in a static field
 * before the context is built, so @DynamicPropertySource can publish its port and URL for the
 * ${peer.port} and peer.url placeholders. Each test calls call, which builds a FlowReq from
 * key/value pairs and requires retCode 0. The test then reads what the peer reported seeing
 * (method, path, query, content type, body), or the fields mapped from its response.
 */
package com.garnovel.common.bpe.plugin;

import static org.assertj.core.api.Assertions.assertThat;

import com.garnovel.common.bpe.BpeEngine;
import com.garnovel.common.bpe.FlowReq;
import com.garnovel.common.bpe.FlowRes;
import com.garnovel.common.http.PeerHttpServer;
import com.garnovel.common.retry.Retrier;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Jobs D4 and D5 through the BPE engine against PeerHttpServer: the mapping interfaces of
 * httpapp.rest (RestServicePlugin on the "restTemplate" bean) and httpapp.webc (WebcServicePlugin
 * on WebClientUtils), and webclient.get (WebClientPlugin, bpe.webclient.enabled).
 */
@SpringBootTest(classes = HttpPluginsTest.App.class, properties = {
    "git.name=httpplugintest", "bpe.enabled=true", "junit.packageName=com.garnovel.common.bpe.plugin.httpapp",
    "bpe.db.enabled=false", "bpe.webclient.enabled=true"})
class HttpPluginsTest {

  // The Mongo auto-configurations are excluded so the context starts without a Mongo server.
  @SpringBootConfiguration
  @EnableAutoConfiguration(excludeName = {
      "org.springframework.boot.autoconfigure.data.mongo.MongoDataAutoConfiguration",
      "org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration"})
  static class App {
    // The Retrier gets a data directory under target, and Spring calls init after creation and
    // close at shutdown.
    @Bean(initMethod = "init", destroyMethod = "close")
    Retrier retrier() {
      Retrier r = new Retrier();
      r.setDataDir("target/http-plugins-test-data");
      return r;
    }

    // The Mongo, Redis, Kafka and RabbitMQ plugins need their servers; a bean under their name keeps them out.
    @Bean
    String mb() {
      return "off";
    }

    @Bean
    String redis() {
      return "off";
    }

    @Bean
    String kafka() {
      return "off";
    }

    @Bean
    String rabbitmq() {
      return "off";
    }
  }

  // Starting the server in a static initialiser fixes the port before the dynamic properties are
  // read.
  static final HttpServer peer = PeerHttpServer.start();

  @DynamicPropertySource
  static void peerAddress(DynamicPropertyRegistry r) {
    // peer.port fills the URLs of PeerRest and PeerWebc, and peer.url is the domainUrlProperty
    // that OrderKrpc names.
    r.add("peer.port", () -> peer.getAddress().getPort());
    r.add("peer.url", () -> PeerHttpServer.url(peer, "/"));
  }

  @AfterAll
  static void stop() {
    peer.stop(0);
  }

  @Autowired
  BpeEngine engine;

  // kv alternates String keys and values, so it must have an even length. A key such as
  // header.X-Token is passed to the engine as it stands.
  FlowRes call(String name, Object... kv) {
    FlowReq req = new FlowReq();
    for (int i = 0; i < kv.length; i += 2) {
      req.append((String) kv[i], kv[i + 1]);
    }
    FlowRes res = engine.receiveMessage(name, req);
    // The failure message includes the response values, so a non-zero retCode shows why the call
    // failed.
    assertThat(res.retCode()).as("retCode of %s: %s", name, res.data().values()).isZero();
    return res;
  }

  @Test
  void d4_restGetWithQueryPostJsonAndFormFieldMappingAndKrpc2Http() {
    // The GET turns id into the query id=7. status comes from http.code and peer from the X-Peer
    // response header, as PeerRest's field mappings declare.
    FlowRes found = call("peerRest.find", "id", 7, "header.X-Token", "t1");
    assertThat(found.s("method")).isEqualTo("GET");
    assertThat(found.s("query")).isEqualTo("id=7");
    assertThat(found.i("status")).isEqualTo(200);
    assertThat(found.s("peer")).isEqualTo("p1");

    // A POST with no content type sends the request fields as a JSON body, in the order they were
    // added.
    FlowRes created = call("peerRest.create", "id", 8, "name", "n");
    assertThat(created.s("path")).isEqualTo("/orders");
    assertThat(created.s("contentType")).isEqualTo("application/json; charset=utf-8");
    assertThat(created.s("body")).isEqualTo("{\"id\":8,\"name\":\"n\"}");

    // With the form content type the fields are URL-encoded, so the space in "x y" becomes '+'.
    FlowRes submitted = call("peerRest.submit", "a", 1, "b", "x y");
    assertThat(submitted.s("contentType")).isEqualTo("application/x-www-form-urlencoded; charset=utf-8");
    assertThat(submitted.s("body")).isEqualTo("a=1&b=x+y");

    // A Krpc2Http call is a POST to /<serviceName>/<method> with the fields as JSON.
    FlowRes krpc = call("orderKrpc.find", "orderNo", "A1");
    assertThat(krpc.s("method")).isEqualTo("POST");
    assertThat(krpc.s("path")).isEqualTo("/orderservice/find");
    assertThat(krpc.s("body")).isEqualTo("{\"orderNo\":\"A1\"}");
  }

  @Test
  void d5_webcMappingAndWebclientGet() {
    FlowRes found = call("peerWebc.find", "id", 5);
    assertThat(found.s("query")).isEqualTo("id=5");
    assertThat(found.i("status")).isEqualTo(200);

    // webclient.get takes the full URL in the url field and answers with httpCode, content and a
    // headers map.
    FlowRes got = call("webclient.get", "url", PeerHttpServer.url(peer, "/items?id=6"));
    assertThat(got.i("httpCode")).isEqualTo(200);
    assertThat(got.s("content")).contains("\"query\":\"id=6\"");
    assertThat(got.data().nm("headers").values()).containsValue("p1");
  }
}
