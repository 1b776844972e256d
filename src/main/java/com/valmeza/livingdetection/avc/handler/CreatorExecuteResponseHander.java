/*
 * Adds success, progress and failure callbacks, each taking a Param, to ResponseHandler.
 */
package com.valmeza.livingdetection.avc.handler;

public interface CreatorExecuteResponseHander<Param> extends ResponseHandler {
    void  onSuccess(Param param);
    void   onProgress(Param param);
    void  onFailure(Param param);
}
