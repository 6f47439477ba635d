/* Stand-in for Jenkins: the channel to an agent; there is none here, as every file is local. */
package hudson.remoting;

public interface VirtualChannel {
}
