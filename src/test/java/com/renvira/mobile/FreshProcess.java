/*
 * Runs each test method in a Robolectric sandbox of its own and gives each sandbox's class loader
 * a private copy of every native library it loads. The runner swaps in ProcessSandboxBuilder for
 * building sandboxes. Each sandbox it builds gets a new ProcessClassLoader, which finds a library
 * on java.library.path, copies it to a temp file and remembers that copy for the rest of its life.
 */
package com.renvira.mobile;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ResourcesMode;
import org.robolectric.annotation.SQLiteMode;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.SandboxManager;
import org.robolectric.internal.bytecode.ClassInstrumentor;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.ShadowProviders;
import org.robolectric.pluginapi.Sdk;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

/**
 * Each test in a process of its own, as the program starts: a sandbox per test, so that no
 * static state of the app (cached preferences, open database, sync switch) carries from one
 * test into the next.
 */
public class FreshProcess extends RobolectricTestRunner {
    public FreshProcess(Class<?> testClass) throws InitializationError {
        // Binding the SandboxBuilder in the injector means every sandbox this runner asks for is
        // built by ProcessSandboxBuilder.
        super(testClass, defaultInjector().bind(SandboxManager.SandboxBuilder.class, ProcessSandboxBuilder.class).build());
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Adds a class name made from the test class and method, for example FooTest$process$open,
        // so no two test methods share a configuration. The name need not match a real class.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass(method.getDeclaringClass().getName() + "$process$" + method.getName()).build();
    }

    /** Builds each test's sandbox with a ProcessClassLoader. */
    public static class ProcessSandboxBuilder implements SandboxManager.SandboxBuilder {
        private final ClassInstrumentor _instrumentor;
        private final ShadowProviders _shadows;

        @Inject
        public ProcessSandboxBuilder(ClassInstrumentor instrumentor, ShadowProviders shadows) {
            _instrumentor = instrumentor;
            _shadows = shadows;
        }

        @Override
        public AndroidSandbox build(InstrumentationConfiguration config, Sdk runtimeSdk, Sdk compileSdk, ResourcesMode.Mode resources, SQLiteMode.Mode sqlite) {
            // A new ProcessClassLoader per sandbox, so each sandbox keeps its own library cache.
            return new AndroidSandbox(runtimeSdk, compileSdk, resources, new AndroidSandbox.TestEnvironmentSpec(),
                    new ProcessClassLoader(config, runtimeSdk, _instrumentor), _shadows, sqlite);
        }
    }

    /** The JVM lets one class loader only load a native library file: each process loads a copy of its own. */
    public static class ProcessClassLoader extends AndroidSandbox.SdkSandboxClassLoader {
        public ProcessClassLoader(InstrumentationConfiguration config, Sdk runtimeSdk, ClassInstrumentor instrumentor) {
            super(config, runtimeSdk, instrumentor);
        }

        /**
         * Maps a library name to the path of this loader's temp copy.
         */
        private final Map<String, String> _libs = new HashMap<>();

        @Override
        protected synchronized String findLibrary(String name) {
            // A second request from the same loader returns the same copy instead of making
            // another.
            if (_libs.containsKey(name)) return _libs.get(name);
            // Directories are searched in path order, and the first matching file wins.
            for (String dir : System.getProperty("java.library.path").split(File.pathSeparator)) {
                File lib = new File(dir, System.mapLibraryName(name));
                if (!lib.isFile()) continue;
                try {
                    // createTempFile picks a fresh name on each call, so two loaders never load
                    // the same file.
                    Path copy = Files.createTempFile(name, ".so");
                    Files.copy(lib.toPath(), copy, StandardCopyOption.REPLACE_EXISTING);
                    copy.toFile().deleteOnExit();
                    _libs.put(name, copy.toString());
                    return copy.toString();
                } catch (IOException e) {
                    // A failed copy stops the load instead of falling back to the shared original.
                    throw new IllegalStateException(e);
                }
            }
            // null when no directory holds the file, leaving the lookup to the JVM's default
            // search.
            return null;
        }
    }
}
