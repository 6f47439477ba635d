/*
 * Stand-in for Jenkins: a path on the one local machine. Jenkins' own FilePath may point at an
 * agent; here every file is local and act runs the callable in this process.
 */
package hudson;

import hudson.remoting.VirtualChannel;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

import org.apache.tools.ant.DirectoryScanner;

public final class FilePath implements Serializable {

    private static final long serialVersionUID = 1L;

    private final File file;

    public FilePath(File file) {
        this.file = file;
    }

    public FilePath child(String relative) {
        return new FilePath(new File(file, relative));
    }

    public boolean isDirectory() {
        return file.isDirectory();
    }

    /** The files below this folder that match the comma-separated Ant patterns. */
    public FilePath[] list(String includes) {
        DirectoryScanner scanner = new DirectoryScanner();
        scanner.setBasedir(file);
        scanner.setIncludes(includes.trim().split("\\s*,\\s*"));
        scanner.scan();
        String[] names = scanner.getIncludedFiles();
        FilePath[] result = new FilePath[names.length];
        for (int i = 0; i < names.length; i++) {
            result[i] = child(names[i]);
        }
        return result;
    }

    public long lastModified() {
        return file.lastModified();
    }

    public String getName() {
        return file.getName();
    }

    public String getRemote() {
        return file.getPath();
    }

    public <T> T act(FileCallable<T> callable) throws IOException, InterruptedException {
        return callable.invoke(file, null);
    }

    /** Work to run on the machine that holds the file. */
    public interface FileCallable<T> extends Serializable {
        T invoke(File file, VirtualChannel channel) throws IOException, InterruptedException;
    }
}
