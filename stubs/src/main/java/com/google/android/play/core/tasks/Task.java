/*
 * Stands in for the Play Core library's tasks (com.google.android.play.core.tasks).
 */
package com.google.android.play.core.tasks;

import java.util.concurrent.Executor;

/**
 * The result of a call to the store, here always already there.
 */
public class Task<ResultT> {

    public final ResultT result;

    public Task(ResultT result) {
        this.result = result;
    }

    public Task<ResultT> addOnSuccessListener(Executor executor, OnSuccessListener<? super ResultT> listener) {
        executor.execute(() -> listener.onSuccess(result));
        return this;
    }
}
