import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static org.junit.Assert.assertTrue;

/** What the tests share. Surefire runs them in target/work, the program's folder. */
class TestSupport {
	static final String basedir = System.getProperty("basedir"), drive = System.getenv("SystemDrive");
	static final String samba = drive + "\\Program Files (x86)\\Atmel\\sam-ba_2.12";

	static void run(String... command) throws Exception {
		new ProcessBuilder(command).inheritIO().start().waitFor();
	}

	/** Empties the program's folder and fills it with src/main/dist's files, as stubs/start does. */
	static void freshWorkFolder() throws IOException {
		for (File f : new File(".").getAbsoluteFile().listFiles()) f.delete();
		for (File f : new File(basedir, "src/main/dist").listFiles())
			Files.copy(f.toPath(), new File(f.getName()).toPath(), REPLACE_EXISTING);
		RION_Programmer.workFolder = new File(".").getCanonicalFile();
	}

	/** Lays out SystemDrive afresh with stubs/drive, SAM-BA in the folder samba. */
	static void freshDrive() throws Exception {
		run("rm", "-rf", new File(drive).getParent());
		run("bash", basedir + "/stubs/drive", drive);
	}

	static void waitFor(String text) {
		for (int i = 0; i < 500 && !RION_Programmer.disp.getText().contains(text); i++) RION_Programmer.UYU(20);
		assertTrue(RION_Programmer.disp.getText(), RION_Programmer.disp.getText().contains(text));
	}

	/** Presses a key, as the program's key listener does, once the prompt is showing. */
	static void pressKey(String prompt) {
		waitFor(prompt);
		RION_Programmer.tus = true;
	}
}
