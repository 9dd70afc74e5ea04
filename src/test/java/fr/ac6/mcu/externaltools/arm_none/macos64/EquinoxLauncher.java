/*
 * Boots an Equinox framework, installs every jar in target/bundles plus a stub bundle and a
 * plug-in folder, and starts only the plug-in. The tests reuse start with their own folder and
 * properties, while main runs it on the built classes and then shuts the framework down.
 */
package fr.ac6.mcu.externaltools.arm_none.macos64;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Does the host's part: starts Equinox with the Eclipse bundles Maven resolved and the built plug-in
 * folder, then calls the plug-in as another plug-in would and prints the results.
 */
public class EquinoxLauncher {

	public static void main(String[] args) throws Exception {
		Bundle bundle = start(new File("target/classes"), new HashMap<>());
		// Loading through the bundle gives the class the framework defined and started, so the
		// static getters see the running plug-in's state.
		Class<?> plugin = bundle.loadClass(MCUCompilerPlugin.class.getName());
		for (String call : new String[] { "getUniqueIdentifier", "getToolsLocation", "getCompilerLocation",
				"getCompilerRootLocation", "getCompilerFile", "getCompilerTarball" }) {
			System.out.println(call + ": " + plugin.getMethod(call).invoke(null));
		}
		// Bundle 0 is the system bundle, which is the Framework itself; waitForStop(0) waits with
		// no timeout.
		Framework framework = (Framework) bundle.getBundleContext().getBundle(0);
		framework.stop();
		framework.waitForStop(0);
	}

	public static Bundle start(File pluginFolder, Map<String, String> properties) throws Exception {
		// Writes into the caller's map, so the map passed in must be mutable.
		properties.put("eclipse.consoleLog", "true");
		properties.put(Constants.FRAMEWORK_STORAGE, "target/equinox");
		properties.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(properties);
		framework.start();
		BundleContext context = framework.getBundleContext();
		for (File jar : new File("target/bundles").listFiles()) {
			context.installBundle(jar.toURI().toString());
		}
		context.installBundle("reference:" + new File("stubs/org.apache.batik.css").toURI());
		Bundle bundle = context.installBundle("reference:" + pluginFolder.toURI());
		bundle.start();
		return bundle;
	}
}
