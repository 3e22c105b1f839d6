/*
 * Stand-in for the native proxy core's Java binding: the callback through which the core asks the
 * app which package owns a connection. Only the members that the app implements.
 */
package org.fenbenia.nativecore.mobile;

public interface ConnectionOwner {
    int packageUID(String packageName);

    int owner(
            int protocol,
            String sourceAddress,
            int sourcePort,
            String targetAddress,
            int targetPort
    ) throws Exception;
}
