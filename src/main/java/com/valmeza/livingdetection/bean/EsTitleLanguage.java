/*
 * Six choices for the title language, each noted by its own comment.
 */
package com.valmeza.livingdetection.bean;

/**
 * 标题显示语言
 */
public enum EsTitleLanguage {
    CN,     // 简体中文
    JP,     // 日语
    KR,     // 韩语
    EN,     // 英语
    TCN,    // 繁体中文
    THA     // 泰语
}
