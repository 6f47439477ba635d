/*
 * Carries the upload settings to the node that holds the package and runs the whole upload there
 * through PgyerClient. The returned build information comes back to the caller as a map.
 */
package io.jenkins.plugins.pgyer;

import hudson.model.TaskListener;
import hudson.remoting.VirtualChannel;

import io.jenkins.plugins.pgyer.client.PgyerClient;
import io.jenkins.plugins.pgyer.client.ProxySettings;
import io.jenkins.plugins.pgyer.client.UploadOptions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import jenkins.MasterToSlaveFileCallable;

/**
 * Runs on the node that hosts the file and performs the whole upload there:
 * the package never has to cross the controller/agent boundary.
 */
class UploadCallable extends MasterToSlaveFileCallable<LinkedHashMap<String, String>> {

    private static final long serialVersionUID = 1L;

    private final List<String> apiServers;
    private final ProxySettings proxy;
    private final UploadOptions options;
    /**
     * The listener goes to the node with the other fields, and the client writes its log lines to
     * its logger there.
     */
    private final TaskListener listener;

    UploadCallable(List<String> apiServers, ProxySettings proxy, UploadOptions options, TaskListener listener) {
        // The ArrayList copy gives the callable a concrete serializable list that is detached from
        // the caller's list.
        this.apiServers = new ArrayList<>(apiServers);
        this.proxy = proxy;
        this.options = options;
        this.listener = listener;
    }

    @Override
    public LinkedHashMap<String, String> invoke(File file, VirtualChannel channel)
            throws IOException, InterruptedException {
        // The client is built on the node itself, so its HTTP connections and proxy settings are
        // those of that node. The result is copied into a LinkedHashMap to match the declared
        // serializable return type.
        PgyerClient client = new PgyerClient(apiServers, proxy, listener.getLogger());
        return new LinkedHashMap<>(client.upload(file.toPath(), options));
    }
}
