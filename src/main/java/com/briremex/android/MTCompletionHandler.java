/*
 * A callback that receives a result, an attachment giving context, and the exception when the work
 * failed.
 */
package com.briremex.android;

public interface MTCompletionHandler<RESULT, ATTACHMENT> {
    void completed(RESULT result, ATTACHMENT attachment, Exception exc);
}
