/*
 * Holds the keyType constants; the private constructor prevents instances.
 */
package com.valmeza.livingdetection.bean;

/**
 * 证书的加密解密类型，作为 keyType 传给算法
 */
public final class EsCryptKeyType {
    public static final String DEFAULT = "DEFAULT";

    private EsCryptKeyType() {
    }
}
