/*
 * Stand-in for the pjsua2 SIP library (native libpjsua2, not loadable here): a list of codecs.
 */
package org.pjsip.pjsua2;

import java.util.ArrayList;

public class CodecInfoVector extends ArrayList<CodecInfo> {
}
