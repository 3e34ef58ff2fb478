/*
 * Runs once on a helper thread. It looks up the device's IPv4 address, builds a JmDNS instance
 * bound to that address, and hands both to the owning network service through that service's
 * fields.
 */
package com.obmefen.momsays.services;

import com.obmefen.momsays.DebugLog;
import com.obmefen.momsays.NetworkUtils;

import java.io.IOException;
import java.net.InetAddress;

import javax.jmdns.JmDNS;

class JmdnsCreateRunnable implements Runnable {
    final NetworkServersService service;

    JmdnsCreateRunnable(NetworkServersService service) {
        this.service = service;
    }

    public void run() {
        DebugLog.log(NetworkServersService.TAG, "temp thread calling JmDNS.create");
        try {
            service.ipAddress = NetworkUtils.getIpv4Address();
            DebugLog.log(NetworkServersService.TAG, "IP address: " + service.ipAddress);

            // getByName on an address literal parses it, so no name lookup is made.
            InetAddress localaddr = InetAddress.getByName(service.ipAddress);

            DebugLog.log(NetworkServersService.TAG, "create jmdns with ip address: " + localaddr);
            service.jmdns = JmDNS.create(localaddr);

            DebugLog.log(NetworkServersService.TAG, "countdown latch");
            // The latch is counted down only after jmdns is assigned, so a thread that waits on it
            // sees an instance that is already set.
            service.jmdnsLatch.countDown();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}
