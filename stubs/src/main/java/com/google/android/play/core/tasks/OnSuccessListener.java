/*
 * Stands in for the Play Core library's tasks (com.google.android.play.core.tasks).
 */
package com.google.android.play.core.tasks;

/**
 * Hears a task's result.
 */
public interface OnSuccessListener<ResultT> {
    void onSuccess(ResultT result);
}
