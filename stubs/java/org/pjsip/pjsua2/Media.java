/*
 * Stand-in for the pjsua2 SIP library (native libpjsua2, not loadable here): a media port of a call.
 */
package org.pjsip.pjsua2;

public class Media {
}
