/* Stand-in for Jenkins: starts processes on the build's node; the upload starts none. */
package hudson;

public abstract class Launcher {
}
