/*
 * Declares no members, so implementing it adds no required methods.
 */
package com.synerel.listener;

public interface MaterialCenterCallBack {
}
