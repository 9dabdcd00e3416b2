/*
 * Begins, commits and rolls back Spring transactions for the generated transactional wrappers.
 */
package com.garnovel.common.bpe;

import org.springframework.transaction.TransactionStatus;

public interface TransactionSupport {
    TransactionStatus beginTransaction();

    void commit(TransactionStatus status);

    void rollback(TransactionStatus status);
}
