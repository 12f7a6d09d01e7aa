/*
 * When the player session is a SipStreamSession, it is returned itself as the push-to-talk
 * session. For any other player session, a new WebRTC-based PushToTalkSession is built for the
 * camera.
 */
package com.torvilor.android.pushtotalk;

import android.content.Context;

import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.stream.base.BasePlayerSession;
import com.torvilor.android.stream.sip.SipStreamSession;

public class PushToTalkSessionFactory {

    public static IPushToTalkSession createPushToTalkSessionForStreamSession(Context context, CameraInfo camera, BasePlayerSession basePlayerSession){
        if(basePlayerSession instanceof SipStreamSession){
            return (IPushToTalkSession)basePlayerSession;
        }else{
            return new PushToTalkSession(context, camera);
        }
    }
}
