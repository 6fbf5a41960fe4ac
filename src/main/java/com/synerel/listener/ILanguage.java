/*
 * Exposes one boolean query, isEn, and no other members.
 */
package com.synerel.listener;

public interface ILanguage {
    boolean isEn();
}
