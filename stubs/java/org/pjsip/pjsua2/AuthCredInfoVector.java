/*
 * Stand-in for the pjsua2 SIP library (native libpjsua2, not loadable here): a list of credentials.
 */
package org.pjsip.pjsua2;

import java.util.ArrayList;

public class AuthCredInfoVector extends ArrayList<AuthCredInfo> {
}
