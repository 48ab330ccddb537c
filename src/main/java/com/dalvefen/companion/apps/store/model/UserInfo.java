/*
 * Plain holder for username, email and sub strings, with @Keep so shrinking does not remove or
 * rename it.
 */
package com.dalvefen.companion.apps.store.model;

import androidx.annotation.Keep;

@Keep
public class UserInfo {
    public String username;
    public String email;
    public String sub;
}
