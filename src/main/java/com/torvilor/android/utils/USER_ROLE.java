/*
 * Lists the three roles a user can hold.
 */
package com.torvilor.android.utils;

public enum USER_ROLE{
OWNER,
ADMIN,
USER

}
