/*
 * Stand-in for the pjsua2 SIP library (native libpjsua2, not loadable here): a list of SIP headers.
 */
package org.pjsip.pjsua2;

import java.util.ArrayList;

public class SipHeaderVector extends ArrayList<SipHeader> {
}
