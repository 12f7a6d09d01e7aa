/*
 * Stand-in for the pjsua2 SIP library (native libpjsua2, not loadable here): a change of a call's media.
 * None happens here, as no media is ever negotiated.
 */
package org.pjsip.pjsua2;

public class OnCallMediaStateParam {
}
