/*
 * Checks which firmware file checkFirmwareFile picks in the working folder and the version it
 * records, adding or removing empty candidates between checks.
 */
import java.io.File;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.Timeout;

import static org.junit.Assert.assertEquals;

public class FirmwareChoiceTest {
	@ClassRule
	public static final Timeout timeout = Timeout.seconds(30);

	static void choiceIs(String file, int version) {
		RION_Programmer.checkFirmwareFile();
		assertEquals(file, RION_Programmer.firmwareFile);
		assertEquals(version, RION_Programmer.versiyon);
	}

	@Test
	public void takesRionBinThenATestFileThenTheHighestVersion() throws Exception {
		TestSupport.freshWorkFolder();
		for (String name : new String[] {"R-ION_099.bin", "R-ION_205.bin", "R-ION_120.bin", "R-ION.bin"})
			new File(name).createNewFile();
		// R-ION.bin outranks the numbered files and records version 0.
		choiceIs("R-ION.bin", 0);
		new File("R-ION.bin").delete();
		// Among 099, 120 and 205 the highest number wins.
		choiceIs("R-ION_205.bin", 205);
		new File("R-ION_TEST.bin").createNewFile();
		choiceIs("R-ION_TEST.bin", -1);
	}
}
