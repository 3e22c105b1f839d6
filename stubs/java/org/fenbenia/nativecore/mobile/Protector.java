/*
 * Stand-in for the native proxy core's Java binding: the callback that keeps the core's own
 * sockets out of the VPN (VpnService.protect).
 */
package org.fenbenia.nativecore.mobile;

public interface Protector {
    boolean protect(int socket);
}
