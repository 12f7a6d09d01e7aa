/*
 * Stand-in for the pjsua2 SIP library (native libpjsua2, not loadable here): the library's module-level constants.
 */
package org.pjsip.pjsua2;

public class pjsua2 {
    public static final int INVALID_ID = -1;
}
