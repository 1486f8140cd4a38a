/*
 * Lists three login source values; no behavior is attached to them.
 */
package com.bradeno.kotor;

public enum LoginSource {
    Persistent,
    AuthNotify,
    AccountPortal
}
