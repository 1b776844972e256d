/*
 * Seven fixed outcomes of a detection run, from success through failure, error, bad parameters,
 * missing permission, cancel and exit.
 */
package com.valmeza.livingdetection.constants;

/**
 * 活体检测结果码，模块以 name() 作为 code 字段返回给调用方
 */
public enum EsLivingDetectErrorCode {
    ELD_SUCCESS,        // 成功
    ELD_FAILED,         // 失败
    ELD_EXCEPTION,      // 异常
    ELD_PARAME_ERROR,   // 参数错误
    ELD_PERMISSION,     // 权限未授予
    ELD_CANCEL,         // 用户主动取消
    ELD_EXIT            // 程序退出或页面被置于后台
}
