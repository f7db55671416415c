/*
 * Runs RION_Programmer.main on a daemon thread and checks how it starts. It quits with a red
 * message when the firmware or SAM-BA is missing; otherwise it removes old files, installs the
 * board files and prompts for a key. A security manager set for the whole class turns each exit
 * into an exception and records its status, so the test JVM keeps running. Name order puts the
 * successful start last.
 */
import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.junit.runners.MethodSorters;

import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** main() as the program starts, its System.exit trapped. The last test leaves it waiting for its first key. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
	@ClassRule
	public static final Timeout timeout = Timeout.seconds(30);

	static Integer exitStatus;

	@BeforeClass
	public static void trapExit() {
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission permission) {}
			public void checkExit(int status) {
				// Only exits made through java.lang.Runtime, as System.exit is, are recorded and
				// blocked. The empty checkPermission lets every other check pass.
				if (StackWalker.getInstance().walk(frames -> frames.anyMatch(f -> f.getClassName().equals("java.lang.Runtime")))) {
					exitStatus = status;
					// The thrown SecurityException ends main, and the Exception catch in start
					// swallows it.
					throw new SecurityException("exit " + status);
				}
			}
		});
	}

	@AfterClass
	public static void releaseExit() {
		System.setSecurityManager(null);
	}

	static Thread start() {
		exitStatus = null;
		RION_Programmer.disp.setText("");
		Thread program = new Thread(() -> {
			try {
				RION_Programmer.main(new String[0]);
			} catch (Exception e) {}
		});
		// Daemon, so a program left waiting for a key cannot keep the JVM alive.
		program.setDaemon(true);
		program.start();
		return program;
	}

	static void quitsRedAfterAKey(Thread program, String message) throws Exception {
		TestSupport.pressKey("Press any key to quit.");
		program.join(5000);
		assertEquals(Integer.valueOf(0), exitStatus);
		assertTrue(RION_Programmer.disp.getText().contains(message));
		assertEquals(Color.red, RION_Programmer.disp.getBackground());
	}

	static String samba(String file) throws Exception {
		return Files.readString(Path.of(TestSupport.samba + "\\tcl_lib\\" + file));
	}

	@Test
	public void quitsWhenNoFirmwareAndKeepsOntrolsBoardFiles() throws Exception {
		TestSupport.freshWorkFolder();
		TestSupport.freshDrive();
		String stockDevices = samba("devices\\devices.tcl");
		// Only boards.tcl is replaced. devices.tcl keeps the drive's stock copy, which must
		// survive a start that finds no firmware.
		Files.copy(Path.of("boards.tcl"), Path.of(TestSupport.samba + "\\tcl_lib\\boards.tcl"), REPLACE_EXISTING);
		quitsRedAfterAKey(start(), "R-ION firmware file not found!!!");
		assertEquals(stockDevices, samba("devices\\devices.tcl"));
	}

	@Test
	public void quitsWhenNoSamBa() throws Exception {
		TestSupport.freshWorkFolder();
		// Removing the drive's parent folder takes SAM-BA away before the program starts.
		TestSupport.run("rm", "-rf", new File(TestSupport.drive).getParent());
		quitsRedAfterAKey(start(), "SAM-BA not found!!!");
	}

	@Test
	public void startsAtTheFirstKeyWithTheBoardFilesInstalled() throws Exception {
		TestSupport.freshWorkFolder();
		TestSupport.freshDrive();
		// log.txt and r-ion.tcl are leftovers from an earlier run, which the start must delete.
		// The empty R-ION_205.bin supplies version 2.05.
		for (String old : new String[] {"log.txt", "r-ion.tcl", "R-ION_205.bin"}) new File(old).createNewFile();
		start();
		TestSupport.waitFor("The Firmware Version to be loaded : 2.05\r\n\r\nPress any key to start programming.");
		assertEquals("R-ION PROGRAMMER   V2.01", RION_Programmer.pencere.getTitle());
		assertFalse(new File("log.txt").exists() || new File("r-ion.tcl").exists());
		assertEquals(Files.readString(Path.of("boards.tcl")), samba("boards.tcl"));
		assertEquals(Files.readString(Path.of("devices.tcl")), samba("devices\\devices.tcl"));
		assertEquals(Files.readString(Path.of("r-ion_board.tcl")), samba("r-ion_board\\r-ion_board.tcl"));
	}
}
