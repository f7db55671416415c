/*
 * Programs a board's flash with SAM-BA from a console-style window. At start it finds a SAM-BA
 * 2.12 install and replaces that install's board and device scripts with local copies when they
 * lack the expected header. It then picks the firmware image from the working folder. After that
 * it loops forever: prompt, write a TCL script, run SAM-BA twice, show the result. State lives in
 * static fields: dil picks Turkish or English text, and main sets sambaPath, workFolder,
 * firmwareFile and versiyon, which every later step reads, so main must finish before CUSTOMER
 * runs.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.DefaultCaret;

public class RION_Programmer extends JFrame{
	
	static String programmerVersion="V2.01";		//PROGRAMLAYICI VERSIYONU
	private static final long serialVersionUID = 1243232641313635503L;
	static String komut;
	static File workFolder;
	static String sambaPath="";
	/**
	 * 0 means no numbered image was chosen, -1 a TEST image, and a positive value the number from
	 * the file name, which printVersion shows as 205 -> 2.05.
	 */
	static int versiyon=0;
	static String firmwareFile="";
	/**
	 * 0 selects the Turkish text of each YAZ/waitForKey pair and 1 the English one; main sets it
	 * from user.language.
	 */
	static int dil=0;
	static int actualSeri=-1;
	/**
	 * Volatile because keyPressed writes it on the Swing event thread while waitForKey polls it on
	 * the main thread.
	 */
	static volatile boolean tus=false;
	static JFrame pencere=new JFrame("R-ION PROGRAMLAYICI   "+programmerVersion);
	static JTextArea disp =new JTextArea();

	public static void main(String[] args) throws IOException
	{
		UYU(2000);
		
		// The listener only raises tus; waitForKey clears it before polling, so a key pressed
		// earlier is not counted.
		KeyListener listener = new KeyListener() {		//KEYLISTENER TANIMI
			
		    public void keyPressed( KeyEvent e ) {
		    	tus=true;
		    }
		    
		    public void keyTyped( KeyEvent e ) {
		    }

		    public void keyReleased( KeyEvent e ) {
		    }
		};
		
		Container contentPane = pencere.getContentPane();

		disp.setFont(new Font("Monospaced", Font.BOLD, 15));
		disp.setForeground(Color.white);
		disp.setEditable(false);										//TEXTAREA OLUSTURMA
		DefaultCaret caret = (DefaultCaret)disp.getCaret();
		// ALWAYS_UPDATE moves the caret with text appended from the main thread, so the view keeps
		// scrolling to the newest line.
		caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
		contentPane.add(disp, BorderLayout.SOUTH);

		JScrollPane scrollPane = new JScrollPane(disp);
		scrollPane.setPreferredSize(new Dimension(680,750));			//TEXTAREA BOYUTLARI
		contentPane.add(scrollPane, BorderLayout.CENTER);

		pencere.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		pencere.setIconImage(Toolkit.getDefaultToolkit().getImage("ontrol_icon.jpg"));
		pencere.pack();
		pencere.setVisible(true);
		disp.setBackground( Color.black );
		disp.setForeground(Color.white);
		disp.addKeyListener(listener);

		// Any language other than Turkish switches the window to English.
		String lisan=System.getProperty("user.language");
		if (!(lisan.equals("tr"))) {
			dil=1;
			pencere.setTitle("R-ION PROGRAMMER   "+programmerVersion);
			}

		File dir1 = new File (".");
		workFolder=new File(dir1.getCanonicalPath());

		// Removes a log and script left by an earlier session before new ones are written.
		File del=new File("log.txt");
		del.delete();
		del=new File("r-ion.tcl");
		del.delete();

		// Only the two standard Program Files locations are tried; if neither holds sam-ba.exe,
		// ERROR_QUIT ends the program.
		String windowsDrive=System.getenv("SystemDrive");
		if((new File(windowsDrive+"\\Program Files (x86)\\Atmel\\sam-ba_2.12\\sam-ba.exe")).exists()) {
			sambaPath=windowsDrive+"\\Program Files (x86)\\Atmel\\sam-ba_2.12";
		}else if((new File(windowsDrive+"\\Program Files\\Atmel\\sam-ba_2.12\\sam-ba.exe")).exists()) {
			sambaPath=windowsDrive+"\\Program Files\\Atmel\\sam-ba_2.12";
		}else ERROR_QUIT("SAM-BA bulunamadı!!!","SAM-BA not found!!!");
		
		// If the installed boards.tcl does not begin with "#ONTROL", it and devices.tcl are
		// overwritten from copies in the working folder, and the r-ion_board script is installed.
		File fileControl=new File(sambaPath+"\\tcl_lib\\boards.tcl");
		FileReader in=new FileReader(fileControl);
		// The || chain short-circuits, so reading stops at the first character that does not
		// match.
		if ((in.read()!='#')||(in.read()!='O')||(in.read()!='N')||(in.read()!='T')||(in.read()!='R')||(in.read()!='O')||(in.read()!='L')) {
			in.close();
			fileControl.delete();
			del=new File(sambaPath+"\\tcl_lib\\devices\\devices.tcl");
			del.delete();
			File inputFile = new File("boards.tcl");
			File outputFile= new File (sambaPath+"\\tcl_lib\\boards.tcl");
			in = new FileReader(inputFile);
		    FileWriter out = new FileWriter(outputFile);
		    int c;
		    // Copied one char at a time through FileReader/FileWriter, so the platform default
		    // charset is used both ways.
		    while ((c = in.read()) != -1)
				out.write(c);
		    in.close();
		    out.close();
		    inputFile = new File("devices.tcl");
			outputFile= new File (sambaPath+"\\tcl_lib\\devices\\devices.tcl");
			in = new FileReader(inputFile);
		    out = new FileWriter(outputFile);
		    while ((c = in.read()) != -1)
				out.write(c);
		    in.close();
		    out.close();
		    File theDir = new File(sambaPath+"\\tcl_lib\\r-ion_board");
		    // An existing r-ion_board folder is left untouched, so its script is not refreshed
		    // here.
		    if (!theDir.exists()) {
		    	theDir.mkdir();
		    	inputFile = new File("r-ion_board.tcl");
				outputFile= new File (sambaPath+"\\tcl_lib\\r-ion_board\\r-ion_board.tcl");
				in = new FileReader(inputFile);
			    out = new FileWriter(outputFile);
			    while ((c = in.read()) != -1)
					out.write(c);
			    in.close();
			    out.close();
		    }
		}else in.close();
		
		checkFirmwareFile();
		CUSTOMER();
	}
	
	/**
	 * R-ION.bin takes precedence and returns before the final check, leaving versiyon 0 without an
	 * error. Otherwise the first R-ION_*.bin containing TEST wins with versiyon -1; failing that,
	 * the highest numbered image wins.
	 */
	static void checkFirmwareFile() {
		versiyon=0;
		firmwareFile="R-ION.bin";
		File f=new File(firmwareFile);
		if(f.exists()) return;

		// listFiles gives no order guarantee, so which TEST file is found first depends on the
		// file system.
		File[] listOfFiles = workFolder.listFiles();
		for (int i = 0; i < listOfFiles.length; i++) {
			if (listOfFiles[i].isFile()) {
				String tmp=listOfFiles[i].getName();
				if(tmp.startsWith("R-ION_")&&tmp.endsWith(".bin")) {
					if(tmp.contains("TEST")) {
						firmwareFile=tmp;
						versiyon=-1;
						break;
					}
					else {
						// The characters between "R-ION_" and ".bin" are the version. "R-ION_205.bin"
						// gives 205, and the highest such number wins. A name with no number there is
						// skipped.
						String filever=tmp.substring(6,tmp.length()-4);
						try {
							if(Integer.parseInt(filever)>versiyon) {
								versiyon=Integer.parseInt(filever);
								firmwareFile=tmp;
							}
						} catch (NumberFormatException e) {}
					}
				}
			}
		}
		// Reached only when neither a TEST file nor a numbered file was found.
		if(versiyon==0) ERROR_QUIT("R-ION programı dosyası bulunamadı!!!","R-ION firmware file not found!!!");
	}
	
	/**
	 * Shows the chosen-language message on red, waits for any key, then exits with status 0.
	 */
	static void ERROR_QUIT(String t, String e) {
		disp.setBackground( Color.red );
		disp.setForeground(Color.black);
		if(dil==0) {
			BAS(t);
		}
		else {
			BAS(e);
		}
		BAS("\r\n\r\n");
		waitForKey("Çıkmak için herhangi bir tuşa basınız.","Press any key to quit.");
		System.exit(0);
	}
	
	/**
	 * Blinks the prompt: it is appended, shown for 500 ms, cut off the end by its length, and
	 * hidden for 100 ms, until a key is seen.
	 */
	static void waitForKey(String tr,String en) {
		String waitMessage;
		if(dil==0) waitMessage=tr; else waitMessage=en;
		int len=waitMessage.length();
		tus=false;
		
		while(!tus) {
			disp.append(waitMessage);
			UYU(500);
			// The cut relies on nothing else being appended during the 500 ms; a null replacement
			// deletes the range.
			disp.replaceRange(null,disp.getText().length()-len,disp.getText().length());
			UYU(100);
		}
	}
	
	/**
	 * An interrupt is only printed, and the pause ends early.
	 */
	static void UYU(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e1) {e1.printStackTrace();}
	}
	
	static void showError(String tr, String en){
		disp.setBackground( Color.red );
		disp.setForeground(Color.white);
		BAS("\r\n---------------------------------------------------------------------------\r\n");
		YAZ(tr,en,1);
		BAS("---------------------------------------------------------------------------\r\n");
	}
	
	static void BAS(String s) {
		disp.append(s);
	}
	
	/**
	 * satır is the number of line breaks appended; 0 keeps the next output on the same line.
	 */
	static void YAZ(String tr, String en, int satır) {
		if(dil==0)
			disp.append(tr);
		else
			disp.append(en);
		for(int f=0;f<satır;f++) disp.append("\r\n");
	}

	/**
	 * The cycle never returns; the program ends only through the window's close button or
	 * ERROR_QUIT.
	 */
	static void CUSTOMER() {
		while(true) {
			disp.setBackground( Color.black );
			disp.setForeground(Color.white);
			BAS("***************************************************************************\r\n");
			if(dil==0) BAS("************************ R-ION YAZILIM GÜNCELLEYİCİ ***********************\r\n");
			else BAS("************************** R-ION FIRMWARE UPDATER *************************\r\n");
			BAS("***************************************************************************\r\n\r\n");
			
	        Program_Start();
	        Create_tclFile();
	        Programming();
	        programAgain();
		}
	}

	/**
	 * The script erases the flash, sends the image to 0x400000, locks sectors 0 to 15 through the
	 * applet, then calls FLASH::ScriptGPNMV with 2 and 0. For two fixed network work folders the
	 * full path is written with its backslashes doubled for TCL; elsewhere only the file name is
	 * written.
	 */
	static void Create_tclFile() {
		try {
			FileWriter file = new FileWriter("r-ion.tcl");
			BufferedWriter tmp = new BufferedWriter(file);
			tmp.write("FLASH::EraseAll\r\n");
			if(workFolder.toString().equals("\\\\fileserver.example\\ortak\\7Imalat\\4Urunyazilim\\R-ION"))
				tmp.write("send_file {Flash} "+"\"\\\\\\\\fileserver.example\\\\ortak\\\\7Imalat\\\\4Urunyazilim\\\\R-ION\\\\"+firmwareFile+"\""+" 0x400000 0\r\n");
			else if(workFolder.toString().equals("\\\\fileserver.example\\ortak\\7Imalat\\4Urunyazilim\\TEST\\R-ION"))
				tmp.write("send_file {Flash} "+"\"\\\\\\\\fileserver.example\\\\ortak\\\\7Imalat\\\\4Urunyazilim\\\\TEST\\\\R-ION\\\\"+firmwareFile+"\""+" 0x400000 0\r\n");
			else tmp.write("send_file {Flash} "+"\""+firmwareFile+"\""+" 0x400000 0\r\n");
			tmp.write("global   target\r\n");
			tmp.write("for {set i 0} {$i <= 15 } {incr i} {\r\n");
			tmp.write("if {[catch {TCL_Write_Int $target(handle) $GENERIC::appletCmd(lock) 0x20001040} 0] } {error \"Error Writing Applet command\"}\r\n");
			tmp.write("if {[catch {TCL_Write_Int $target(handle) $i 0x20001048} 0] } {error \"Error Writing Applet page\"}\r\n");
			tmp.write("if {[catch {set result [GENERIC::Run $GENERIC::appletCmd(lock)]} 0]} {error \"Applet unlock command has not been launched\"}\r\n");
			tmp.write("puts \"-I- Sector $i locked\"}\r\n");
			tmp.write("FLASH::ScriptGPNMV 2\r\n");
			tmp.write("FLASH::ScriptGPNMV 0\r\n");
			tmp.close();
		} catch (IOException e) {
			// A write failure is only printed, and Programming still runs whatever script is on
			// disk.
			e.printStackTrace();
		}
	}
	
	static void Program_Start() {
		if(firmwareFile.equals("R-ION.bin")) BAS("ARGE versiyonu yüklenecek...\r\n");
		else if(versiyon>0) {
		YAZ("Yüklenecek Versiyon : ","The Firmware Version to be loaded : ",0);
		printVersion(versiyon);
    	BAS("\r\n");
		}
		else BAS("R-ION TEST Programı yüklenecek...\r\n");
	    waitForKey("Programlamaya başlamak için herhangi bir tuşa basınız.","Press any key to start programming.");
    	BAS("\r\n");
	}
	
	/**
	 * For 205, 205/100 gives 2 and 205%100 gives 5, padded to "05", so it prints "2.05".
	 */
	static void printVersion(int ver) {
		BAS(ver/100 + ".");
		BAS(String.format("%02d\r\n", ver%100));
	}
	
	static void Programming() {
		YAZ("Programlanıyor...","Programming...",1);
		// cmd.exe /c is needed because the '>' redirection into log.txt is a shell feature. This
		// first run only reads the chip type. The paths are quoted for folders with spaces, and the
		// whole line once more, as cmd.exe /c takes off its first and last quote.
		String[] chipCheckCommand={"cmd.exe","/c","\"\""+sambaPath+"\\sam-ba.exe\" \\usb\\ARM0 r-ion_board \""+workFolder+"\\r-ion.tcl\" > \""+workFolder+"\\log.txt\"\""};
		int chipType=0;
		// Stays -1 when the log reports no writes; a file length is never negative, so the result
		// then counts as failed.
		int toplam=-1;

		try { 
            Process pr = Runtime.getRuntime().exec(chipCheckCommand);
            pr.waitFor();

            File log=new File(workFolder+"\\log.txt");
			long logFileSize=log.length();
			byte[] r=new byte[(int)logFileSize+6];
			FileInputStream logCheck=new FileInputStream(log);
			logCheck.read(r);
			for(int c=0;c<logFileSize+6;c++) {
				// Wherever the four-byte marker appears, the byte nine places after its start
				// becomes chipType, and a later match replaces an earlier one.
				if((r[c]==0x61)&&(r[c+1]==0x74)&&(r[c+2]==0x39)&&(r[c+3]==0x31)) chipType=r[c+9];
			}
			logCheck.close();
			
			String [] s4={"cmd.exe","/c","\"\""+sambaPath+"\\sam-ba.exe\" \\usb\\ARM0 AT91SAM3S4-EK \""+workFolder+"\\r-ion.tcl\" > \""+workFolder+"\\log.txt\"\""};
			String [] s8={"cmd.exe","/c","\"\""+sambaPath+"\\sam-ba.exe\" \\usb\\ARM0 AT91SAM3S8-EK \""+workFolder+"\\r-ion.tcl\" > \""+workFolder+"\\log.txt\"\""};
			// 0x34 selects the SAM3S4 board name; any other value, including 0 when no marker
			// matched, selects SAM3S8.
			if(chipType==0x34) pr = Runtime.getRuntime().exec(s4);
			else pr = Runtime.getRuntime().exec(s8);
			pr.waitFor();
			
	        log=new File(workFolder+"\\log.txt");
			logFileSize=log.length();
			r=new byte[(int)logFileSize+6];
			logCheck=new FileInputStream(log);
			logCheck.read(r);
			for(int c=0;c<logFileSize+6;c++) {
				// For each match of the seven-byte marker, the four characters at offsets 11 to 14
				// are parsed as hex and added to toplam. For example, "1000" and "0A00" add 4096
				// and 2560.
				if((r[c]==0x57) && (r[c+1]==0x72) && (r[c+2]==0x69) && (r[c+3]==0x74) && (r[c+4]==0x69) && (r[c+5]==0x6E) && (r[c+6]==0x67)){
					if(toplam==-1) toplam=0;

					StringBuilder m=new StringBuilder("0000");
					int f=0;
					for (int i = c+11; i < c+15; i++) {
						m.setCharAt(f, (char) r[i]);
						f++;
					}
					toplam+=Integer.parseInt(m.toString(),16);
				}
			}
			logCheck.close();
            
        } catch (IOException  e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
			e.printStackTrace();
		} 
		// Success needs the summed byte counts to equal the image length exactly; a 6656-byte
		// image passes with the two chunks above.
		long firmwareFileSize=new File(firmwareFile).length();
		SHOW_RESULT(firmwareFileSize==toplam);
	}
	
	static void SHOW_RESULT(boolean result) {
		if(!result) 
		{
			disp.setBackground( Color.red );
			YAZ("PROGRAMLAMA BAŞARISIZ!!!","FIRMWARE UPDATE FAILED!!!",2);
		}  
		else
		{
			disp.setForeground(Color.black);
			disp.setBackground( Color.green );
			BAS("\r\n\r\n");
			BAS("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++\r\n");
			YAZ("                  ...PROGRAMLAMA BAŞARILI...","             ...FIRMWARE UPDATE IS SUCCESSFUL...",1);
			BAS("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++\r\n");
			// The version box is shown only for numbered images, not for R-ION.bin (0) or a TEST
			// image (-1).
			if(versiyon>0) {
				BAS("                        VERSION : ");
				printVersion(versiyon);
				BAS("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++\r\n");
			}
		}  
	}	
	
	static void programAgain() {
		BAS("\r\n");
		waitForKey("Tekrar programlamak için herhangi bir tuşa basınız.","Press any key to program again.");
		// Clearing the area lets the next CUSTOMER cycle start on an empty screen.
		disp.setText("");
	}
}
