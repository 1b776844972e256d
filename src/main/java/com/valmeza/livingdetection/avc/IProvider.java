/*
 * A pull-style sequence of T items, read with hasNext and next.
 */
package com.valmeza.livingdetection.avc;

public interface IProvider<T> {
    /**
     * 如果有更多的元素并且next()返回一个元素的话返回true。
     */
    boolean hasNext();

    /**
     * 返回序列中的下一个元素。
     */
    T next();
    int size();

}
