/*
 * Stands in for the Prosys OPC UA SDK type of this name, which no registry serves, and hands the
 * work on to Eclipse Milo. See README, "Stand-ins".
 */
package com.prosysopc.ua.stack.transport;

import com.prosysopc.ua.stack.common.ServiceResultException;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

/**
 * The answer to a request that was sent without waiting for it.
 */
public class AsyncResult<T> {
    private final CompletableFuture<T> future;

    public AsyncResult(CompletableFuture<T> future) {
        this.future = future;
    }

    public T waitForResult() throws ServiceResultException {
        try {
            return future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ServiceResultException(e);
        } catch (ExecutionException e) {
            throw new ServiceResultException(e.getCause());
        }
    }
}
