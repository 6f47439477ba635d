/*
 * The start of the plugin here: this class plays Jenkins for one build, since Jenkins itself can't
 * be had. It binds name=value settings onto a step as Jenkins binds a job's configuration, runs the
 * step on a workspace folder with the process environment, prints the build log as it comes, and
 * then what the build page would show.
 *
 *   ExampleBuild pipeline|freestyle <workspace> [name=value]...
 *
 * pipeline runs the pgyerUpload step, freestyle the post-build action UploadStep.
 * global.apiServers and global.credentialsId set the global configuration; credential.<id>=<secret>
 * stores secret text credentials; proxy=host:port and noProxyHost=... set Jenkins' proxy; result=
 * sets the freestyle build's result so far; every other name goes to the step's setter of that
 * name.
 */
package example;

import com.cloudbees.plugins.credentials.CredentialsProvider;

import hudson.EnvVars;
import hudson.FilePath;
import hudson.Launcher;
import hudson.ProxyConfiguration;
import hudson.model.Result;
import hudson.model.Run;
import hudson.model.TaskListener;
import hudson.util.Secret;
import hudson.util.StreamTaskListener;

import io.jenkins.plugins.pgyer.PgyerBuildAction;
import io.jenkins.plugins.pgyer.PgyerGlobalConfiguration;
import io.jenkins.plugins.pgyer.PgyerUploadStep;
import io.jenkins.plugins.pgyer.UploadStep;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import jenkins.model.Jenkins;

import org.jenkinsci.plugins.plaincredentials.impl.StringCredentialsImpl;
import org.jenkinsci.plugins.workflow.steps.Step;
import org.jenkinsci.plugins.workflow.steps.StepContext;
import org.kohsuke.stapler.DataBoundSetter;

public final class ExampleBuild {

    private ExampleBuild() {
    }

    public static void main(String[] args) throws Exception {
        boolean pipeline = args.length >= 2 && args[0].equals("pipeline");
        if (args.length < 2 || !pipeline && !args[0].equals("freestyle")) {
            System.err.println("usage: ExampleBuild pipeline|freestyle <workspace> [name=value]...");
            System.exit(2);
        }
        Run<?, ?> run = new Run<>();
        FilePath workspace = new FilePath(new File(args[1]));
        EnvVars env = new EnvVars(System.getenv());
        TaskListener listener = new StreamTaskListener(System.out);
        Object step = pipeline ? new PgyerUploadStep() : new UploadStep();
        String proxy = null;
        String noProxyHost = null;
        for (int i = 2; i < args.length; i++) {
            int equals = args[i].indexOf('=');
            if (equals < 1) {
                throw new IllegalArgumentException("Expected name=value: " + args[i]);
            }
            String name = args[i].substring(0, equals);
            String value = args[i].substring(equals + 1);
            if (name.startsWith("global.")) {
                bind(PgyerGlobalConfiguration.get(), name.substring("global.".length()), value);
            } else if (name.startsWith("credential.")) {
                CredentialsProvider.add(new StringCredentialsImpl(
                        name.substring("credential.".length()), null, Secret.fromString(value)));
            } else if (name.equals("proxy")) {
                proxy = value;
            } else if (name.equals("noProxyHost")) {
                noProxyHost = value;
            } else if (name.equals("result")) {
                run.setResult(Result.valueOf(value));
            } else {
                bind(step, name, value);
            }
        }
        if (proxy != null) {
            int colon = proxy.lastIndexOf(':');
            Jenkins.get().setProxy(new ProxyConfiguration(proxy.substring(0, colon),
                    Integer.parseInt(proxy.substring(colon + 1)), null, null, noProxyHost));
        }
        try {
            if (pipeline) {
                System.out.println("Returned: " + pipeline((PgyerUploadStep) step, run, workspace, env, listener));
            } else {
                ((UploadStep) step).perform(run, workspace, env, new Launcher() { }, listener);
                System.out.println("Variables for later steps: " + run.getEnvironment(listener));
            }
        } catch (Exception e) {
            System.out.println("ERROR: " + e.getMessage());
            System.out.println("Finished: FAILURE");
            System.exit(1);
        }
        PgyerBuildAction action = run.getAction(PgyerBuildAction.class);
        if (action != null) {
            System.out.println("Build page: " + action.getAppName() + " " + action.getVersion());
            System.out.println("  download page: " + action.getDownloadUrl());
            System.out.println("  QR code: " + action.getQrCodeUrl());
        }
        System.out.println("Finished: " + (run.getResult() == null ? Result.SUCCESS : run.getResult()));
    }

    /**
     * Calls the @DataBoundSetter of that name with the value as the setter's type (String,
     * Boolean, Integer or Secret), as Jenkins binds a configuration.
     */
    public static void bind(Object target, String name, String value) throws ReflectiveOperationException {
        String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(setter) && method.isAnnotationPresent(DataBoundSetter.class)) {
                Class<?> type = method.getParameterTypes()[0];
                method.invoke(target, type == Boolean.class ? Boolean.valueOf(value)
                        : type == Integer.class ? Integer.valueOf(value)
                        : type == Secret.class ? Secret.fromString(value) : value);
                return;
            }
        }
        throw new IllegalArgumentException("No setting " + name + " in " + target.getClass().getSimpleName());
    }

    /** Runs a Pipeline step in a build and returns what the step returned, or throws its failure. */
    public static Object pipeline(Step step, Run<?, ?> run, FilePath workspace, EnvVars env,
                                  TaskListener listener) throws Exception {
        Map<Class<?>, Object> objects = new HashMap<>();
        objects.put(Run.class, run);
        objects.put(FilePath.class, workspace);
        objects.put(EnvVars.class, env);
        objects.put(TaskListener.class, listener);
        CompletableFuture<Object> outcome = new CompletableFuture<>();
        step.start(new StepContext() {
            @Override
            public <T> T get(Class<T> key) {
                return key.cast(objects.get(key));
            }

            @Override
            public void onSuccess(Object result) {
                outcome.complete(result);
            }

            @Override
            public void onFailure(Throwable failure) {
                outcome.completeExceptionally(failure);
            }
        }).start();
        try {
            return outcome.get();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }
}
