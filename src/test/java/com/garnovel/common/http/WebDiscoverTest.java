package com.garnovel.common.http;

import static org.assertj.core.api.Assertions.assertThat;

import com.garnovel.common.cfgservice.CfgApps;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;

import krpc.common.Json;
import krpc.rpc.webdiscover.WebDiscoverServiceIdHolder;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Job I2 with web discovery on: service 77 is at A (PeerHttpServer) and B (a port with nothing on
 * it); the caller names the service in WebDiscoverServiceIdHolder before each WebClientUtils call.
 */
@SpringBootTest(classes = HttpClientsTest.App.class, properties = {"git.name=discovertest", "krpc.webdiscover.enabled=true"})
class WebDiscoverTest {

  static final HttpServer peer = PeerHttpServer.start();

  @DynamicPropertySource
  static void addresses(DynamicPropertyRegistry registry) throws Exception {
    int down = CfgApps.freePort();
    registry.add("krpc.webdiscover.77", () -> "127.0.0.1:" + peer.getAddress().getPort() + ",127.0.0.1:" + down);
  }

  @AfterAll
  static void stop() {
    peer.stop(0);
  }

  @Autowired WebClientUtils webClientUtils;

  @Test
  void i2_discoveredCallsReachTheLiveAddressAndSkipTheOneThatFailed() {
    List<Object> results = new ArrayList<>();
    for (int i = 0; i < 5; i++) {
      WebDiscoverServiceIdHolder.set(77);
      try {
        ResponseEntity<String> res = webClientUtils.get("http://shop.invalid/items?id=" + i, null).block();
        results.add(Json.toMap(res.getBody()).get("query"));
      } catch (RuntimeException e) {
        results.add("failed");
      }
    }
    // B is tried once at most; every other call reaches A
    assertThat(results.stream().filter("failed"::equals)).hasSizeLessThanOrEqualTo(1);
    assertThat(results.subList(2, 5)).containsExactly("id=2", "id=3", "id=4");
  }
}
