/*
 * Holds one global boolean switch, set to true when the class loads.
 */
package com.zenletra.esfaceauth;

public final class EsFaceAuthFlags {
    /**
     * Set by a method call rather than a literal, so callers read it at runtime instead of
     * inlining it.
     */
    public static final boolean enabled = Boolean.parseBoolean("true");
}
