/*
 * Locates a GCC ARM toolchain shipped inside this plugin's bundle, under its "tools" directory.
 * Start and stop keep a static reference to the running instance, which getUniqueIdentifier uses
 * to name the bundle. getToolsLocation turns that bundle's tools entry into a file-system path,
 * and the compiler and archive lookups scan that directory. When a lookup finds several
 * candidates, it logs a warning and takes the first; when it finds none, it logs an error and
 * returns null.
 */
package fr.ac6.mcu.externaltools.arm_none.macos64;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.URIUtil;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class MCUCompilerPlugin extends AbstractUIPlugin {
	
	public static final String TOOLS_DIRECTORY = "tools";
	public static final String COMPILER_DIRECTORY_PREFIX = "gcc-arm-none-eabi-";
	public static final String BIN_DIRECTORY = "bin";
	public static final String COMPILER_BINARY = "arm-none-eabi-gcc";
	private static final String COMPILER_ARCHIVE_EXT = ".tar.bz2";
	public static final String PLUGIN_ID = "fr.ac6.externaltools.arm-none.macos64";
	
	/**
	 * Set in start and cleared in stop, so it is null before the bundle starts and after it stops.
	 */
	private static MCUCompilerPlugin plugin;
	
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static MCUCompilerPlugin getDefault() {
		return plugin;
	}
	
	public static String getUniqueIdentifier() {
		// With no running instance, the constant ID stands in for the bundle's symbolic name.
		if (getDefault() == null) {
			return PLUGIN_ID;
		}
		return getDefault().getBundle().getSymbolicName();
	}

	/**
	 * Return the absolute path of the tools directory (with the compiler inside)
	 * @throws URISyntaxException 
	 * @throws IOException 
	 */
	public static String getToolsLocation() throws URISyntaxException, IOException {
		Bundle bundle = Platform.getBundle(getUniqueIdentifier()); 
		URL fileURL = bundle.getEntry(TOOLS_DIRECTORY); 
		// FileLocator.resolve turns the bundle-relative entry URL into one the platform can read,
		// and URIUtil.toURI gives a URI that File accepts.
		return new File(URIUtil.toURI(FileLocator.resolve(fileURL))).getAbsolutePath();
	}

	/**
	 * Return the same location as {@link #getCompilerLocation()}
	 * @throws URISyntaxException 
	 * @throws IOException 
	 */
	public static String getCompilerRootLocation() throws URISyntaxException, IOException {
		return getCompilerLocation();
	}
	
	/**
	 * Return the absolute path of the bin folder containing the compiler 
	 * @throws URISyntaxException 
	 * @throws IOException 
	 */
	public static String getCompilerLocation() throws URISyntaxException, IOException {
		// Only directories whose names start with the prefix count: a folder
		// "gcc-arm-none-eabi-10" matches, but a plain file of that name does not.
		File[] compilerDirs = new File(getToolsLocation()).listFiles(new FileFilter() {
			@Override
			public boolean accept(File path) {
				if (path.isDirectory() && path.getName().startsWith(COMPILER_DIRECTORY_PREFIX)) {
					return true;
				}
				return false;
			}
		});
		
		// listFiles returns null when the tools path is not a readable directory, and that case is
		// handled the same as finding no match.
		if (compilerDirs != null && compilerDirs.length > 0) {
			// "First" means the first element listFiles returns, and the JDK promises no
			// particular order.
			if (compilerDirs.length > 1) {
				Platform.getLog(MCUCompilerPlugin.class).log(new Status(IStatus.WARNING, PLUGIN_ID, 
						String.format("The directory '%s' contains multiple compiler installation, picking the first one '%s'", 
								getToolsLocation(), compilerDirs[0].getName())));
			}
			return new File(compilerDirs[0], BIN_DIRECTORY).getAbsolutePath();
		}
		else {
			Platform.getLog(MCUCompilerPlugin.class).log(new Status(IStatus.ERROR, PLUGIN_ID, 
					String.format("The directory '%s' does not contain any compiler installation (folders %s*)", 
							getToolsLocation(), COMPILER_DIRECTORY_PREFIX)));
			return null;
		}
	}
	
	public static File getCompilerFile() {
		try {
			String location = getCompilerLocation();
			// A null location means no compiler folder was found, and getCompilerLocation has
			// already logged the error.
			return location == null ? null : new File(location, COMPILER_BINARY);
		} catch (URISyntaxException e) {
			// Failures to resolve the tools path are printed rather than thrown, so callers only
			// ever see null.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	public static File getCompilerTarball() {
		try {
			// This filter matches on the name alone, so any entry ending in ".tar.bz2", even a
			// directory, is accepted.
			File[] compilerArchives = new File(getToolsLocation()).listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.endsWith(COMPILER_ARCHIVE_EXT);
				}
			});

			if (compilerArchives != null && compilerArchives.length > 0) {
				if (compilerArchives.length > 1) {
					Platform.getLog(MCUCompilerPlugin.class).log(new Status(IStatus.WARNING, PLUGIN_ID, 
							String.format("The directory '%s' contains more than one %s archive, picking the first one '%s'", 
									getToolsLocation(), COMPILER_ARCHIVE_EXT, compilerArchives[0].getName())));
				}
				return compilerArchives[0];
			}
			else {
				Platform.getLog(MCUCompilerPlugin.class).log(new Status(IStatus.ERROR, PLUGIN_ID, 
						String.format("The directory '%s' does not contain any %s archive", 
								getToolsLocation(), COMPILER_ARCHIVE_EXT)));
				return null;
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

}
