/*
 * Adds prepare, finish and per-item finishItem hooks to an IProvider sequence.
 */
package com.valmeza.livingdetection.avc;

public interface IProviderExpand<T> extends IProvider<T> {
    void prepare();

    void finish();

    void finishItem(T item);
}
