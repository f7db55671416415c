/*
 * Runs the full programming pass against a board folder named by RION_BOARD, then checks the flash
 * file it leaves and the display's text and colour. setUp writes the firmware once as
 * R-ION_205.bin and selects it, so every test programs the same bytes. Each pass then sets the
 * chip, clears the old flash and display, builds the tcl script and runs Programming, in that
 * order.
 */
import java.awt.Color;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.Timeout;

import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Programming passes through the stand-ins, on a drive that holds the project's board files. */
public class ProgrammingTest {
	@ClassRule
	public static final Timeout timeout = Timeout.seconds(30);

	static final byte[] firmware = new byte[20000];
	static final Path board = Path.of(System.getenv("RION_BOARD")), flash = board.resolve("flash");

	@BeforeClass
	public static void setUp() throws Exception {
		TestSupport.freshWorkFolder();
		Files.createDirectories(board);
		TestSupport.freshDrive();
		RION_Programmer.sambaPath = TestSupport.samba;
		// Copies the board tcl files from the work folder into SAM-BA's tcl_lib. The regex keeps
		// only the name after the last backslash, so devices\\devices.tcl is read from
		// devices.tcl.
		for (String file : new String[] {"boards.tcl", "devices\\devices.tcl", "r-ion_board\\r-ion_board.tcl"})
			Files.copy(Path.of(file.replaceAll(".*\\\\", "")), Path.of(RION_Programmer.sambaPath + "\\tcl_lib\\" + file), REPLACE_EXISTING);
		// Seed 1 makes the firmware bytes the same on every run.
		new Random(1).nextBytes(firmware);
		Files.write(Path.of("R-ION_205.bin"), firmware);
		RION_Programmer.checkFirmwareFile();
	}

	static String pass(String chip) throws Exception {
		Files.writeString(board.resolve("chip"), chip);
		Files.deleteIfExists(flash);
		RION_Programmer.disp.setText("");
		RION_Programmer.Create_tclFile();
		RION_Programmer.Programming();
		return RION_Programmer.disp.getText();
	}

	@Test
	public void programsTheFirmwareIntoTheFlashAndShowsGreen() throws Exception {
		assertTrue(pass("at91sam3s8").contains("PROGRAMLAMA BAŞARILI"));
		assertEquals(Color.green, RION_Programmer.disp.getBackground());
		assertTrue(RION_Programmer.disp.getText().contains("VERSION : 2.05"));
		// The flash may be longer than the firmware, so only its first 20000 bytes are compared.
		assertArrayEquals(firmware, Arrays.copyOf(Files.readAllBytes(flash), firmware.length));
	}

	@Test
	public void programsAnS4ChipThroughTheS4Board() throws Exception {
		assertTrue(pass("at91sam3s4").contains("PROGRAMLAMA BAŞARILI"));
		// An S4 chip leaves a flash of 0x40000, that is 262144, bytes.
		assertEquals(0x40000, Files.size(flash));
	}

	@Test
	public void programsFromAFolderWithASpaceInItsPath() throws Exception {
		Path folder = RION_Programmer.workFolder.toPath(), spaced = folder.resolveSibling("work folder");
		Files.deleteIfExists(spaced);
		// A link named work folder points at the real folder, so the pass runs from a path with a
		// space. The finally block restores the real folder for later tests.
		RION_Programmer.workFolder = Files.createSymbolicLink(spaced, folder).toFile();
		try {
			assertTrue(pass("at91sam3s8").contains("PROGRAMLAMA BAŞARILI"));
		} finally {
			RION_Programmer.workFolder = folder.toFile();
		}
	}

	@Test
	public void failsRedWithNoBoard() throws Exception {
		assertTrue(pass("none").contains("PROGRAMLAMA BAŞARISIZ!!!"));
		assertEquals(Color.red, RION_Programmer.disp.getBackground());
		assertTrue(Files.notExists(flash));
	}

	@Test
	public void programAgainClearsTheScreenAfterAKey() throws Exception {
		RION_Programmer.disp.setText("Programlanıyor...");
		Thread program = new Thread(RION_Programmer::programAgain);
		program.start();
		TestSupport.pressKey("Tekrar programlamak için herhangi bir tuşa basınız.");
		program.join(5000);
		assertEquals("", RION_Programmer.disp.getText());
	}
}
