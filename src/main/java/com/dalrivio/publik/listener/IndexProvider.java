/*
 * Supplies a current integer index on request.
 */
package com.dalrivio.publik.listener;

public interface IndexProvider {
    int getIndex();
}
