/*
 * Reports progress as a current count against a total, with an extra object.
 */
package com.calledor.yanxuan.util;

public interface ProgressListener<T> {
    void onProgress(int current, int total, T returnObject);
}
