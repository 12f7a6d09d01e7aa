/*
 * Stand-in for the pjsua2 SIP library (native libpjsua2, not loadable here): the media lines of a call.
 */
package org.pjsip.pjsua2;

import java.util.ArrayList;

public class CallMediaInfoVector extends ArrayList<CallMediaInfo> {
}
