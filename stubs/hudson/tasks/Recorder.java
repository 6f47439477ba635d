/* Stand-in for Jenkins: a post-build step that records something about the build. */
package hudson.tasks;

public abstract class Recorder extends Publisher {
}
