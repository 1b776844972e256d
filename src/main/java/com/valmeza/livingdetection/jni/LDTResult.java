/*
 * The only constructor sets process, msg and data; isShowFaceOutline starts at 0, which hides the
 * outline until it is set.
 */
package com.valmeza.livingdetection.jni;

/**
 * 算法返回结果，由 native 层创建并填写
 */
public class LDTResult {
    public int process;             // 进度；小于 0 为业务状态标志
    public String msg;              // 提示信息或 "title_" 开头的标题编号
    public String data;             // 结果数据
    public int isShowFaceOutline;   // 1：显示人脸轮廓，否则隐藏

    public LDTResult(int process, String msg, String data) {
        this.process = process;
        this.msg = msg;
        this.data = data;
    }
}
