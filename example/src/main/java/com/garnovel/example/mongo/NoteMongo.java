package com.garnovel.example.mongo;

import com.garnovel.common.bpe.FlowReq;
import com.garnovel.common.bpe.FlowRes;
import com.garnovel.common.bpe.annotations.Mapping;
import com.garnovel.common.bpe.annotations.MongoFindById;
import com.garnovel.common.bpe.annotations.MongoInsert;

/**
 * The notes collection through the library's mongo plugin: lookup names "notemongo.insert" and
 * "notemongo.findbyid". Fields are snake_case in MongoDB and come back camelCase, _id as id.
 */
@Mapping
public interface NoteMongo {

    /** Answers rowCount and newId. */
    @MongoInsert(collection = "notes", doc = "{text: #text, created_at: #createdAt?datetime}")
    FlowRes insert(FlowReq req);

    /** Finds the note whose _id is the request's id. */
    @MongoFindById(collection = "notes")
    FlowRes findById(FlowReq req);
}
