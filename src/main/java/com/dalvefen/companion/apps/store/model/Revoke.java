/*
 * Plain holder for a status and a message string, with @Keep so shrinking does not remove or
 * rename it.
 */
package com.dalvefen.companion.apps.store.model;

import androidx.annotation.Keep;

@Keep
public class Revoke {
    public String status;
    public String message;
}
