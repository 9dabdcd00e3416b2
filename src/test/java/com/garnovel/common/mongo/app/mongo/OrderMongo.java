/*
 * Declares the mongo plugin's mappings, one method per operation, on the orders collection, and on
 * orders_archive for creating and dropping a collection. Each annotation names the collection and,
 * where the operation needs them, a query and a doc template in relaxed JSON. In a template, #name
 * takes the request's value under that key, and a suffix such as ?int, ?datetime or ?objectid
 * converts it first. Keys such as _fieldNames and _sort in a query set the projection and sort
 * order instead of matching a field. The methods are reached through the BPE engine by lookup
 * name, as MongoServicePluginTest does.
 */
package com.garnovel.common.mongo.app.mongo;

import com.garnovel.common.bpe.FlowReq;
import com.garnovel.common.bpe.FlowRes;
import com.garnovel.common.bpe.annotations.Mapping;
import com.garnovel.common.bpe.annotations.MongoAggregate;
import com.garnovel.common.bpe.annotations.MongoCount;
import com.garnovel.common.bpe.annotations.MongoCreateCollection;
import com.garnovel.common.bpe.annotations.MongoDropCollection;
import com.garnovel.common.bpe.annotations.MongoExists;
import com.garnovel.common.bpe.annotations.MongoFindAll;
import com.garnovel.common.bpe.annotations.MongoFindAllAndRemove;
import com.garnovel.common.bpe.annotations.MongoFindAndModify;
import com.garnovel.common.bpe.annotations.MongoFindAndRemove;
import com.garnovel.common.bpe.annotations.MongoFindById;
import com.garnovel.common.bpe.annotations.MongoFindOne;
import com.garnovel.common.bpe.annotations.MongoInsert;
import com.garnovel.common.bpe.annotations.MongoInsertBatch;
import com.garnovel.common.bpe.annotations.MongoRemove;
import com.garnovel.common.bpe.annotations.MongoSave;
import com.garnovel.common.bpe.annotations.MongoUpdateFirst;
import com.garnovel.common.bpe.annotations.MongoUpdateMulti;
import com.garnovel.common.bpe.annotations.MongoUpsert;

/** The mongo plugin's mappings for MongoServicePluginTest: lookup names "ordermongo.<method>". */
@Mapping
public interface OrderMongo {

  /**
   * A _collection key in the request replaces orders_archive, for this method and for dropArchive.
   */
  @MongoCreateCollection(collection = "orders_archive")
  FlowRes createArchive(FlowReq req);

  @MongoDropCollection(collection = "orders_archive")
  FlowRes dropArchive(FlowReq req);

  /**
   * The result reports the generated _id as newId.
   */
  @MongoInsert(collection = "orders",
      doc = "{order_no: #orderNo, user_id: #userId, amount: #amount?int, status: #status, created_at: #createdAt?datetime}")
  FlowRes insert(FlowReq req);

  /**
   * doc is applied to each map in the request's list; an empty list is refused.
   */
  @MongoInsertBatch(collection = "orders", doc = "{order_no: #orderNo, user_id: #userId, amount: #amount?int, status: #status}")
  FlowRes insertBatch(FlowReq req);

  /**
   * ?objectid turns the hex id into an ObjectId, so save replaces the document with that _id.
   */
  @MongoSave(collection = "orders", doc = "{_id: #id?objectid, order_no: #orderNo, user_id: #userId, amount: #amount?int, status: #status}")
  FlowRes save(FlowReq req);

  @MongoFindById(collection = "orders")
  FlowRes findById(FlowReq req);

  /**
   * _fieldNames limits the result to order_no and amount, plus the id.
   */
  @MongoFindOne(collection = "orders", query = "{order_no: #orderNo, _fieldNames: 'order_no,amount'}")
  FlowRes findOne(FlowReq req);

  /**
   * _sort orders by amount descending; pageSize and pageNum in the request select a page, and the
   * result also reports total.
   */
  @MongoFindAll(collection = "orders", query = "{user_id: #userId, _sort: {amount: -1}}")
  FlowRes findByUser(FlowReq req);

  /**
   * ?datetime reads a yyyy-MM-dd HH:mm:ss string as a +08:00 time.
   */
  @MongoFindAll(collection = "orders", query = "{created_at: {$gte: #from?datetime}}")
  FlowRes findSince(FlowReq req);

  /**
   * Groups u1's orders by status, summing amount and counting them; each result row keeps the
   * group key as id.
   */
  @MongoAggregate(collection = "orders",
      query = "[{$match: {user_id: #userId}}, {$group: {_id: '$status', total: {$sum: '$amount'}, n: {$sum: 1}}}, {$sort: {_id: 1}}]")
  FlowRes totalsByStatus(FlowReq req);

  @MongoCount(collection = "orders", query = "{user_id: #userId}")
  FlowRes countByUser(FlowReq req);

  @MongoExists(collection = "orders", query = "{order_no: #orderNo}")
  FlowRes exists(FlowReq req);

  /**
   * Only the first matching document gets the $set.
   */
  @MongoUpdateFirst(collection = "orders", query = "{user_id: #userId}", doc = "{$set: {status: #status}}")
  FlowRes updateFirst(FlowReq req);

  @MongoUpdateMulti(collection = "orders", query = "{user_id: #userId}", doc = "{$set: {status: #status}}")
  FlowRes updateMulti(FlowReq req);

  /**
   * When no order has this order_no, one is inserted; rowCount is 1 for the insert and for the
   * update.
   */
  @MongoUpsert(collection = "orders", query = "{order_no: #orderNo}", doc = "{$set: {status: #status, amount: #amount?int}}")
  FlowRes upsert(FlowReq req);

  /**
   * Answers the matched document as it was before the $inc.
   */
  @MongoFindAndModify(collection = "orders", query = "{order_no: #orderNo}", doc = "{$inc: {amount: #delta?int}}")
  FlowRes addAmount(FlowReq req);

  @MongoRemove(collection = "orders", query = "{status: #status}")
  FlowRes removeByStatus(FlowReq req);

  /**
   * Removes one matching document and answers it.
   */
  @MongoFindAndRemove(collection = "orders", query = "{order_no: #orderNo}")
  FlowRes take(FlowReq req);

  /**
   * Answers the removed documents in list, with their count as rowCount.
   */
  @MongoFindAllAndRemove(collection = "orders", query = "{user_id: #userId}")
  FlowRes takeAll(FlowReq req);
}
