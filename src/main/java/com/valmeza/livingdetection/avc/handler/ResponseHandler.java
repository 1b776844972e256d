/*
 * A pair of callbacks marking the start and finish of an operation.
 */
package com.valmeza.livingdetection.avc.handler;

public  interface  ResponseHandler{
    void  onStart();
    void  onFinish();
}
