/*
 * Tests the plug-in's static getters while it runs inside a real Equinox framework. A copy of the
 * built classes in a temporary folder is started once for the whole class. Before each test the
 * tools folder is emptied and the log truncated. Each test then creates files under tools and
 * checks the returned paths and the error or warning entries the plug-in writes to the log.
 */
package fr.ac6.mcu.externaltools.arm_none.macos64;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.eclipse.core.runtime.IStatus;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;

public class MCUCompilerPluginTest {

	@ClassRule
	public static TemporaryFolder temp = new TemporaryFolder();
	private static Path tools, log;
	private static Bundle bundle;
	private static Class<?> plugin;

	@BeforeClass
	public static void startPlugin() throws Exception {
		// The folder name holds a space, so the plug-in runs from a path with a space in it.
		Path classes = Paths.get("target/classes"), folder = temp.getRoot().toPath().resolve("plug in");
		try (Stream<Path> paths = Files.walk(classes)) {
			// Walk is pre-order, so each directory is copied, as an empty one, before its
			// contents; the first path is classes itself, which relativizes to the empty path and
			// so creates the folder.
			for (Path path : (Iterable<Path>) paths::iterator) {
				Files.copy(path, folder.resolve(classes.relativize(path).toString()));
			}
		}
		tools = folder.resolve("tools");
		log = folder.resolveSibling("eclipse.log");
		// Map.of is immutable and start adds entries, hence the HashMap copy; osgi.logfile sends
		// the framework log to the sibling file that assertLogged reads.
		bundle = EquinoxLauncher.start(folder.toFile(), new HashMap<>(Map.of("osgi.logfile", log.toString())));
		plugin = bundle.loadClass(MCUCompilerPlugin.class.getName());
	}

	@Before
	public void emptyToolsAndLog() throws Exception {
		try (Stream<Path> paths = Files.walk(tools)) {
			// Reverse order deletes children before their parents; the tools folder itself is
			// deleted too and is recreated below.
			paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
		Files.createDirectory(tools);
		Files.write(log, new byte[0]);
	}

	private static Object call(String method) throws Exception {
		return plugin.getMethod(method).invoke(null);
	}

	private static Object callStopped(String method) throws Exception {
		// Lets a test read the static state of a stopped plug-in, then restarts it so later calls
		// see a running one.
		bundle.stop();
		Object result = call(method);
		bundle.start();
		return result;
	}

	private static Path create(String path) throws Exception {
		Files.createDirectories(tools.resolve(path).getParent());
		return Files.createFile(tools.resolve(path));
	}

	private static void assertLogged(int severity, String message) throws Exception {
		String entries = new String(Files.readAllBytes(log));
		// (?s) lets .* cross lines, and the message is matched as a regex, so its dots match any
		// character. For an error, the entry line must read !ENTRY, the plug-in id and 4.
		assertTrue(entries, entries.matches("(?s).*!ENTRY " + MCUCompilerPlugin.PLUGIN_ID + " " + severity
				+ " [^\n]*\n!MESSAGE [^\n]*" + message + ".*"));
	}

	@Test
	public void stopClearsTheDefaultAndStartSetsIt() throws Exception {
		assertNull(callStopped("getDefault"));
		assertSame(plugin, call("getDefault").getClass());
	}

	@Test
	public void uniqueIdentifierIsTheSymbolicNameOrThePluginId() throws Exception {
		assertEquals(bundle.getSymbolicName(), call("getUniqueIdentifier"));
		assertEquals(MCUCompilerPlugin.PLUGIN_ID, callStopped("getUniqueIdentifier"));
	}

	@Test
	public void toolsLocationIsTheBundlesToolsFolder() throws Exception {
		assertEquals(tools.toString(), call("getToolsLocation"));
	}

	@Test
	public void compilerLocationIsTheCompilersBinFolder() throws Exception {
		String bin = create("gcc-arm-none-eabi-10/bin/arm-none-eabi-gcc").getParent().toString();
		assertEquals(bin, call("getCompilerLocation"));
		assertEquals(bin, call("getCompilerRootLocation"));
	}

	@Test
	public void compilerFileIsTheGccInTheBinFolder() throws Exception {
		assertEquals(create("gcc-arm-none-eabi-10/bin/arm-none-eabi-gcc").toFile(), call("getCompilerFile"));
	}

	@Test
	public void compilerTarballIsTheArchiveInTools() throws Exception {
		assertEquals(create("gcc.tar.bz2").toFile(), call("getCompilerTarball"));
	}

	@Test
	public void noCompilerFolderGivesNullAndAnError() throws Exception {
		// A plain file with the folder prefix and a bin outside such a folder must both be
		// ignored.
		create("gcc-arm-none-eabi-file");
		create("other/bin/arm-none-eabi-gcc");
		assertNull(call("getCompilerLocation"));
		assertNull(call("getCompilerFile"));
		assertLogged(IStatus.ERROR, "does not contain any compiler installation");
	}

	@Test
	public void severalGiveAWarningAndOneOfThem() throws Exception {
		create("gcc-arm-none-eabi-9/bin/x");
		create("gcc-arm-none-eabi-10/bin/x");
		// Either match is accepted, since which of the two is returned isn't fixed.
		assertTrue(call("getCompilerLocation").toString().matches(".*/gcc-arm-none-eabi-(9|10)/bin"));
		assertLogged(IStatus.WARNING, "contains multiple compiler installation");
		create("a.tar.bz2");
		create("b.tar.bz2");
		assertTrue(call("getCompilerTarball").toString().matches(".*/[ab]\\.tar\\.bz2"));
		assertLogged(IStatus.WARNING, "contains more than one .tar.bz2 archive");
	}

	@Test
	public void noArchiveGivesNullAndAnError() throws Exception {
		create("gcc.tar.gz");
		assertNull(call("getCompilerTarball"));
		assertLogged(IStatus.ERROR, "does not contain any .tar.bz2 archive");
	}
}
