/*
 * Receives an SSE event together with a success flag, a connection id and a subject.
 */
package com.torvilor.android.communication;

public interface IAsyncSseProcessor {
    void onSse(boolean success, int httpConnectionId, SseEvent event, String subject);
}
