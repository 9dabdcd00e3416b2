/*
 * Calls each operation declared in OrderMongo by sending requests to the BPE engine under the
 * names ordermongo.<method>. Each test then checks the flow result's fields or reads the
 * collection directly through MongoOperations. seed() drops and refills the orders collection
 * before every test: A1, A2 and A3 for u1 with amounts 10, 30 and 20, and B1 for u2 with 5, so all
 * counts below are known. Requests use camel-case keys while stored fields are snake case; results
 * come back camel-cased, with _id as id.
 */
package com.garnovel.common.mongo;

import static org.assertj.core.api.Assertions.assertThat;

import com.garnovel.common.bpe.BpeEngine;
import com.garnovel.common.bpe.FlowReq;
import com.garnovel.common.bpe.FlowRes;

import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.mongodb.core.MongoOperations;

/**
 * Job D2: the {@code @Mongo*} operations of {@code app.mongo.OrderMongo}, called by lookup name
 * through the BPE engine and the mongo plugin, against the in-memory server of MongoTestApp.
 */
@SpringBootTest(classes = MongoTestApp.class, properties = {
    "git.name=mongo-test", "bpe.enabled=true", "junit.packageName=com.garnovel.common.mongo.app",
    "bpe.db.enabled=false", "bpe.rest.enabled=false", "bpe.webc.enabled=false"})
class MongoServicePluginTest {

  @Autowired
  BpeEngine engine;

  /**
   * The interface: a test class naming MongoTemplate in a field or method signature loads it when
   * JUnit scans the class, before the start-up (MongoInstrument) rewrites it.
   */
  @Autowired
  MongoOperations template;

  /** Three orders of u1 and one of u2; created_at are instants around 2024-01-02 00:00 at +08:00. */
  @BeforeEach
  void seed() {
    // Dropping first gives every test the same four documents, whatever earlier tests changed.
    template.dropCollection("orders");
    template.insert(order("A1", "u1", 10, "new", "2024-01-01T15:00:00Z"), "orders");
    template.insert(order("A2", "u1", 30, "paid", "2024-01-01T17:00:00Z"), "orders");
    template.insert(order("A3", "u1", 20, "new", "2024-01-02T00:00:00Z"), "orders");
    template.insert(order("B1", "u2", 5, "new", "2023-12-31T00:00:00Z"), "orders");
  }

  @Test
  void findOneFindByIdPagedFindAllAndDatetimeQuery() {
    // The mapping projects only order_no and amount.
    FlowRes one = call("findOne", "orderNo", "A2");
    assertThat(one.retCode()).isZero();
    // _fieldNames projects, _id comes back as id, keys are camel-cased
    assertThat(one.data().values()).containsOnlyKeys("id", "orderNo", "amount", "rowCount");
    assertThat(one.i("amount")).isEqualTo(30);

    FlowRes byId = call("findById", "id", one.s("id"));
    assertThat(byId.s("orderNo")).isEqualTo("A2");
    assertThat(byId.s("userId")).isEqualTo("u1");
    // An id that matches nothing is not an error; rowCount is 0.
    assertThat(call("findById", "id", new ObjectId().toHexString()).i("rowCount")).isZero();

    // Sorted by amount descending, u1's amounts are 30, 20, 10: page 1 of size 2 holds 30 and 20,
    // page 2 holds 10. total counts all three matches, rowCount only the page.
    FlowRes page1 = call("findByUser", "userId", "u1", "pageSize", 2, "pageNum", 1);
    assertThat(amounts(page1)).containsExactly(30, 20);
    FlowRes page2 = call("findByUser", "userId", "u1", "pageSize", 2, "pageNum", 2);
    assertThat(amounts(page2)).containsExactly(10);
    assertThat(page2.i("total")).isEqualTo(3);
    assertThat(page2.i("rowCount")).isEqualTo(1);

    // a "yyyy-MM-dd HH:mm:ss" string is a +08:00 time: 2024-01-01T16:00:00Z
    FlowRes since = call("findSince", "from", "2024-01-02 00:00:00");
    assertThat(since.retCode()).isZero();
    assertThat(orderNos(since)).containsExactlyInAnyOrder("A2", "A3");
  }

  @Test
  void aggregateGroupsTheMatchedOrders() {
    // u1 has two new orders (10 + 20 = 30) and one paid order (30); sorting on _id puts new before
    // paid.
    FlowRes res = call("totalsByStatus", "userId", "u1");
    assertThat(res.retCode()).isZero();
    assertThat(res.i("rowCount")).isEqualTo(2);
    assertThat(res.data().nlm("list")).extracting(m -> m.s("id") + ":" + m.i("total") + ":" + m.i("n"))
        .containsExactly("new:30:2", "paid:30:1");
  }

  @Test
  void countAndExists() {
    assertThat(call("countByUser", "userId", "u1").i("rowCount")).isEqualTo(3);
    assertThat(call("countByUser", "userId", "u9").i("rowCount")).isZero();
    // exists answers 1 or 0.
    assertThat(call("exists", "orderNo", "A1").i("exists")).isEqualTo(1);
    assertThat(call("exists", "orderNo", "Z9").i("exists")).isZero();
  }

  @Test
  void insertInsertBatchAndSave() {
    Date createdAt = Date.from(Instant.parse("2024-03-04T05:06:07Z"));
    // A Date given for ?datetime is stored unchanged, as the check on created_at shows.
    FlowRes ins = call("insert", "orderNo", "C1", "userId", "u3", "amount", 7, "status", "new", "createdAt", createdAt);
    assertThat(ins.retCode()).isZero();
    assertThat(ins.i("rowCount")).isEqualTo(1);
    // newId holds the generated ObjectId in hex.
    Document stored = template.findById(new ObjectId(ins.s("newId")), Document.class, "orders");
    assertThat(stored.get("order_no")).isEqualTo("C1");
    assertThat(stored.get("created_at")).isEqualTo(createdAt);

    FlowRes batch = call("insertBatch", "list", List.of(
        Map.of("orderNo", "C2", "userId", "u3", "amount", 1, "status", "new"),
        Map.of("orderNo", "C3", "userId", "u3", "amount", 2, "status", "new")));
    assertThat(batch.i("rowCount")).isEqualTo(2);
    // An empty list is refused with -832.
    assertThat(call("insertBatch", "list", List.of()).retCode()).isEqualTo(-832);

    // Saving with an existing id replaces that document, so u3 still has three orders: C1, C2 and
    // C3.
    FlowRes saved = call("save", "id", ins.s("newId"), "orderNo", "C1", "userId", "u3", "amount", 8, "status", "paid");
    assertThat(saved.i("rowCount")).isEqualTo(1);
    assertThat(call("countByUser", "userId", "u3").i("rowCount")).isEqualTo(3);
    assertThat(call("findById", "id", ins.s("newId")).s("status")).isEqualTo("paid");
  }

  @Test
  void updateFirstUpdateMultiUpsertAndFindAndModify() {
    // u1 has three orders: updateFirst changes one of them and updateMulti all three.
    assertThat(call("updateFirst", "userId", "u1", "status", "held").i("rowCount")).isEqualTo(1);
    assertThat(call("updateMulti", "userId", "u1", "status", "closed").i("rowCount")).isEqualTo(3);

    // an upsert that inserts counts the inserted document
    assertThat(call("upsert", "orderNo", "D1", "status", "new", "amount", 4).i("rowCount")).isEqualTo(1);
    assertThat(call("findOne", "orderNo", "D1").i("amount")).isEqualTo(4);
    // This upsert matches D1 and updates it; rowCount is 1 again.
    assertThat(call("upsert", "orderNo", "D1", "status", "paid", "amount", 6).i("rowCount")).isEqualTo(1);
    assertThat(call("findOne", "orderNo", "D1").i("amount")).isEqualTo(6);

    // findAndModify answers the document as it was before the change
    FlowRes before = call("addAmount", "orderNo", "A1", "delta", 5);
    assertThat(before.i("rowCount")).isEqualTo(1);
    assertThat(before.i("amount")).isEqualTo(10);
    assertThat(call("findOne", "orderNo", "A1").i("amount")).isEqualTo(15);
    // No order matches, so nothing is changed and rowCount is 0.
    assertThat(call("addAmount", "orderNo", "Z9", "delta", 5).i("rowCount")).isZero();
  }

  @Test
  void removeFindAndRemoveAndFindAllAndRemove() {
    FlowRes taken = call("take", "orderNo", "A1");
    assertThat(taken.s("orderNo")).isEqualTo("A1");
    assertThat(call("exists", "orderNo", "A1").i("exists")).isZero();

    // A1 was removed above, so A2 and A3 are the only orders left for u1.
    FlowRes all = call("takeAll", "userId", "u1");
    assertThat(all.retCode()).isZero();
    assertThat(all.i("rowCount")).isEqualTo(2);
    assertThat(orderNos(all)).containsExactlyInAnyOrder("A2", "A3");
    assertThat(call("countByUser", "userId", "u1").i("rowCount")).isZero();

    // Only B1 is left, and its status is new, so removing new orders empties the collection.
    assertThat(call("removeByStatus", "status", "new").i("rowCount")).isEqualTo(1);
    assertThat(template.getCollection("orders").countDocuments()).isZero();
  }

  @Test
  void createAndDropCollection() {
    // Without _collection the collection named in the annotation is used.
    assertThat(call("createArchive").retCode()).isZero();
    assertThat(template.collectionExists("orders_archive")).isTrue();
    assertThat(call("dropArchive").retCode()).isZero();
    assertThat(template.collectionExists("orders_archive")).isFalse();
    // _collection in the request names another collection
    assertThat(call("createArchive", "_collection", "orders_tmp").retCode()).isZero();
    assertThat(template.collectionExists("orders_tmp")).isTrue();
    assertThat(call("dropArchive", "_collection", "orders_tmp").retCode()).isZero();
    assertThat(template.collectionExists("orders_tmp")).isFalse();
  }

  // Fills a map first, so a repeated key keeps its last value; an odd argument count throws on the
  // last key.
  FlowRes call(String method, Object... keyValues) {
    Map<String, Object> data = new HashMap<>();
    for (int i = 0; i < keyValues.length; i += 2) {
      data.put((String) keyValues[i], keyValues[i + 1]);
    }
    return engine.receiveMessage("ordermongo." + method, new FlowReq(data));
  }

  // Seed documents use the snake-case field names the mappings query; createdAt must be an
  // ISO-8601 instant.
  static Document order(String orderNo, String userId, int amount, String status, String createdAt) {
    return new Document("order_no", orderNo).append("user_id", userId).append("amount", amount)
        .append("status", status).append("created_at", Date.from(Instant.parse(createdAt)));
  }

  static List<Integer> amounts(FlowRes res) {
    return res.data().nlm("list").stream().map(m -> m.i("amount")).collect(Collectors.toList());
  }

  static List<String> orderNos(FlowRes res) {
    return res.data().nlm("list").stream().map(m -> m.s("orderNo")).collect(Collectors.toList());
  }
}
