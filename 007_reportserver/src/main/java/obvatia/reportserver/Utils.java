/*
 * Static helpers for the report server. They strip paths and extensions from report names, check
 * version-label patterns, remove "//" comments from formulas, colour formatted fields, and map
 * special-field codes to names. Three lookup methods derive the same pair of candidate names, the
 * given file name and its base name plus ".xml". Each then probes location folders in a fixed
 * order through getReportPathInFolder: CUSTOMER, then ABSMODIFIED, then STANDARD.
 */
package obvatia.reportserver;

import obvatia.util.ExceptionHandler;

import com.inet.report.FieldElement;
import com.inet.report.SpecialField;

import java.io.File;

public class Utils extends RptServerUtils {

	/**
	 *
	 * @param reportName name of the rpt report
	 * @return Prefix name for the file to export taken from the report name, without path and extension
	 */
	public static String getPrefixFileNameExported(String reportName) {
		// The lowercase copy is only used to find indices, while the substring is cut from the
		// original, so casing is kept. Example: "C:\r\Sales.rpt" has its dot at 10, the scan stops
		// at the '\' at 4, so the start becomes 5 and the result is "Sales". The name must contain
		// a dot, or dotIndex is -1 and substring fails.
		String pathReportName = reportName.toLowerCase();
		int dotIndex = pathReportName.lastIndexOf('.');
		int startIndex;
		// Walks left from the character before the dot until a '\' or '/' or the start of the
		// string; the empty loop body is intended.
		for (startIndex = dotIndex-1; startIndex >= 0 && pathReportName.charAt(startIndex) != '\\' && pathReportName.charAt(startIndex) != '/'; startIndex--);
		// A name with no directory leaves the scan at -1, so the start becomes 0.
		startIndex++; //DO NOT REMOVE, FIRST CHAR TO READ	
		return reportName.substring(startIndex, dotIndex);
	}
	/**
	 *
	 * @param reportFileName e:\prg\\\crystaldecisions\\12.0\\bin\\Employees.rpt -> Employees.rpt
	 * @return Report name without path.
	 */
	public static String getReportFileName(String reportFileName) {
		String report = reportFileName;
		int backSlash = reportFileName.lastIndexOf('\\');
		int forwardSlash = reportFileName.lastIndexOf('/');
		// Keeps whichever separator is later, so mixed paths work: "a/b\c.rpt" gives "c.rpt". With
		// no separator, both indices are -1 and the input is returned unchanged.
		backSlash = forwardSlash > backSlash? forwardSlash : backSlash;
		if (backSlash >= 0) report = reportFileName.substring(backSlash+1, reportFileName.length());
		return report;
	}
	/**
	 *
	 * @param value in format hh:mm:ss
	 * @return String in Time format, e.g: Time(09, 01, 01)
	 */
	public static String getTimeFromStringToString(String value) {
		// Reads fixed positions, so the value needs at least 8 characters. The characters at 2 and
		// 5 are skipped without being checked: "09:01:01" gives "Time(09, 01, 01)".
		String hh = value.substring(0,2);
		String mm = value.substring(3,5);
		String ss = value.substring(6,8);
		return "Time("+hh+", "+mm+", "+ss+")";
	}
	/**
	 * Removes trailing '\r' and '\n' one at a time until none is left, so "abc\r\n" becomes "abc".
	 * Leading and inner characters stay, and null is returned as null.
	 */
	public static String trimNewLineChars(String s) {
		while (s != null && (s.endsWith("\r") || s.endsWith("\n"))) s = s.substring(0, s.length()-1);
		return s;
	}
	/**
	 * Same as trimNewLineChars, but trailing spaces are stripped too, in any mix, so "abc \n "
	 * becomes "abc".
	 */
	public static String trimNewLineAndSpaceChars(String s) {
		while (s != null && (s.endsWith("\r") || s.endsWith("\n") || s.endsWith(" "))) s = s.substring(0, s.length()-1);
		return s;
	}

	public static boolean isVersionLabel(String label) {
		if (label == null || label.length() < 2) return false;

		// The prefix is matched case-insensitively, so "V." and "v " are accepted as well.
		if (!("v.".equalsIgnoreCase(label.substring(0, 2)) || "v ".equalsIgnoreCase(label.substring(0, 2)))) return false;

		String hlp = label.substring(2, label.length());	//v. o altra roba prima viene scartata
		hlp = hlp.trim();
		// After the prefix and trim, only two shapes pass. One is 8 chars like "01.02.03". The
		// other is 10 chars like "12-34-5678", where the last group has four digits. Either '-' or
		// '.' may separate, and the separators may differ.
		if (hlp.length() != 8 && hlp.length() != 10) return false;	
		//cifre in posizione 0-1, 3-4, 6-7 (e 8-9 se lunga 10), separatori '-' o '.' in posizione 2 e 5
		return (Character.isDigit(hlp.charAt(0)) && Character.isDigit(hlp.charAt(1)) &&
				(hlp.charAt(2) == '-' || hlp.charAt(2) == '.') &&
				Character.isDigit(hlp.charAt(3)) && Character.isDigit(hlp.charAt(4)) &&
				(hlp.charAt(5) == '-' || hlp.charAt(5) == '.') &&
				Character.isDigit(hlp.charAt(6)) && Character.isDigit(hlp.charAt(7)) && 
				(hlp.length() == 8 || (hlp.length() == 10 && Character.isDigit(hlp.charAt(8)) && Character.isDigit(hlp.charAt(9))))
				);
	}
	//etichette 'v.' o 'v ' lunghe da 10 a 13 caratteri con separatori '-'
	public static boolean isVersionLabelOld(String label) {
		// Checks the label by its raw length without trimming, and accepts only '-' as a
		// separator. Length 10 is "v.12-34-56" and 12 is "v.12-34-5678". Lengths 11 and 13 shift
		// everything one place right, and index 2 is left unchecked, as in "v 12-34-56". Every
		// other length returns false.
		if (label != null && label.length() >= 2) {
			if (!("v.".equalsIgnoreCase(label.substring(0, 2)) || "v ".equalsIgnoreCase(label.substring(0, 2)))) return false;

			if (label.length() == 10)
			{			
				if ("-".equals(label.substring(4, 5)) &&
						"-".equals(label.substring(7, 8))
						){
					char c0 = '0';
					char c9 = '9';
					if (label.charAt(2) >= c0 && label.charAt(2) <= c9 &&
							label.charAt(3) >= c0 && label.charAt(3) <= c9 &&
							label.charAt(5) >= c0 && label.charAt(5) <= c9 &&
							label.charAt(6) >= c0 && label.charAt(6) <= c9 &&
							label.charAt(8) >= c0 && label.charAt(8) <= c9 &&
							label.charAt(9) >= c0 && label.charAt(9) <= c9
							) {
						return true;
					}
				}
				return false;
			} else	if (label.length() == 11) {				
				if ("-".equals(label.substring(5, 6)) &&
						"-".equals(label.substring(8, 9))
						) {
					char c0 = '0';
					char c9 = '9';
					if (
						label.charAt(3) >= c0 && label.charAt(3) <= c9 &&
						label.charAt(4) >= c0 && label.charAt(4) <= c9 &&
						label.charAt(6) >= c0 && label.charAt(6) <= c9 &&
						label.charAt(7) >= c0 && label.charAt(7) <= c9 &&
						label.charAt(9) >= c0 && label.charAt(9) <= c9 &&
						label.charAt(10) >= c0 && label.charAt(10) <= c9
						) {
						return true;
					}
				}
				return false;
			} else if (label.length() == 12) {				
				if ("-".equals(label.substring(4, 5)) &&
						"-".equals(label.substring(7, 8))
						) {
					char c0 = '0';
					char c9 = '9';
					if (
						label.charAt(2) >= c0 && label.charAt(2) <= c9 &&
						label.charAt(3) >= c0 && label.charAt(3) <= c9 &&
						label.charAt(5) >= c0 && label.charAt(5) <= c9 &&
						label.charAt(6) >= c0 && label.charAt(6) <= c9 &&
						label.charAt(8) >= c0 && label.charAt(8) <= c9 &&
						label.charAt(9) >= c0 && label.charAt(9) <= c9 &&
						label.charAt(10) >= c0 && label.charAt(10) <= c9 &&
						label.charAt(11) >= c0 && label.charAt(11) <= c9
						) {
						return true;
					}
				}
				return false;
			} else if (label.length() == 13) {				
				if ("-".equals(label.substring(5, 6)) &&
						"-".equals(label.substring(8, 9))
						) {
					char c0 = '0';
					char c9 = '9';
					if (
						label.charAt(3) >= c0 && label.charAt(3) <= c9 &&
						label.charAt(4) >= c0 && label.charAt(4) <= c9 &&
						label.charAt(6) >= c0 && label.charAt(6) <= c9 &&
						label.charAt(7) >= c0 && label.charAt(7) <= c9 &&
						label.charAt(9) >= c0 && label.charAt(9) <= c9 &&
						label.charAt(10) >= c0 && label.charAt(10) <= c9 &&
						label.charAt(11) >= c0 && label.charAt(11) <= c9 &&
						label.charAt(12) >= c0 && label.charAt(12) <= c9
						) {
						return true;
					}
				}
				return false;
			} 
		}
		return false;
	}
	public static void setColorsForFormattedFields(FieldElement fElem, boolean disableColors) {
		// Passing -1 selects the first colour pair in the overload below.
		setColorsForFormattedFields(fElem, -1, disableColors);
	}
	/**
	 * The color argument only picks a branch and is never applied itself. Any negative value gives
	 * the first pair of back and font colours, and zero or more gives the second pair.
	 * disableColors is tested before the null check, so either one returns without changes.
	 * Exceptions from the setters are passed to ExceptionHandler.handle and not rethrown.
	 */
	public static void setColorsForFormattedFields(FieldElement fElem, int color, boolean disableColors) {
		if(disableColors)
			return;

		if (fElem == null) return;
		try {
			if (color < 0) {
				fElem.setBackColor(65535);
				fElem.setFontColor(16711680);
			} else {
				fElem.setBackColor(0);
				fElem.setFontColor(16777215);
			}
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}
	/**
	 * Rimuove dalla formula i commenti "//" fino a fine riga.
	 * @param formula
	 * @return formula senza commenti
	 */
	public static String trimComments(String formula)  {
		// Each comment runs from "//" up to the line break. All line breaks right after it
		// collapse into a single "\n". Example: "a//x\n\nb" appends "a", scans to the break at 4,
		// skips the breaks to 6, appends "\n", and then appends "b" because no further "//" is
		// found, giving "a\nb".
		if (formula == null) {
			return null;
		}
		int commentIndex = formula.indexOf("//");
		if (commentIndex < 0) {
			return formula;
		}
		StringBuilder cleanedFormula = new StringBuilder("");
		int init = 0;
		while (formula != null && commentIndex >= 0 && commentIndex <= formula.length()) {
			cleanedFormula.append(formula.substring(init, commentIndex));

			// Starts just past the first '/' and stops on the first '\r' or '\n', or at the end.
			for (commentIndex++; commentIndex < formula.length() && formula.charAt(commentIndex) != '\r' && formula.charAt(commentIndex) != '\n'; commentIndex++) {
				//trovo newline e vado poi fuori...				
			}
			for (; commentIndex < formula.length() && (formula.charAt(commentIndex) == '\r'|| formula.charAt(commentIndex) == '\n'); commentIndex++) {
				//salto i newline, FINCHE' CI SONO
			}
			// Text remains after the comment, so one break is kept and the search resumes there.
			// When there is no further "//", the rest is appended at once, and the negative index
			// ends the loop.
			if (commentIndex < formula.length()) {
				cleanedFormula.append("\n");
				init = commentIndex;
				commentIndex = formula.indexOf("//", init);
				if (commentIndex < 0) {
					cleanedFormula.append(formula.substring(init, formula.length()));
				}
			} else {
				// The comment ran to the end, so setting formula to null ends the loop with
				// nothing more to append.
				formula = null;
			}
		}
		return cleanedFormula.toString();
	}

	public static String getReportPath(String reportName) {		
		// Directories are dropped first. The ".rpt" suffix is then cut case-insensitively, and
		// trim is applied only to the test, so "Bali.RPT" becomes base "Bali" and the fallback
		// name "Bali.xml".
		reportName = getReportFileName(reportName);

		String rptName = reportName;
		if (rptName.trim().toLowerCase().endsWith(".rpt")) {
			int i = rptName.toLowerCase().lastIndexOf(".rpt");	//prende l'indice iniziale di ".rpt" 
			rptName = rptName.substring(0, i);	//prende solo "Bali" partendo da "bali.rpt"
		}

		String xmlRptName = rptName+".xml";

		String path = null;

		// The first folder that holds either name wins. The result is a "file:" string, or null
		// when none of the three folders holds it.
		path = getReportPathInFolder(ABSPropertiesChecker.ReportLocationType.CUSTOMER, reportName, xmlRptName);
		if (path != null)
			return path; // prima verifichiamo se esiste nella cartella customer

		path = getReportPathInFolder(ABSPropertiesChecker.ReportLocationType.ABSMODIFIED, reportName, xmlRptName);
		if (path != null)
			return path; //poi verifichiamo se esiste nella cartella modified

		path = getReportPathInFolder(ABSPropertiesChecker.ReportLocationType.STANDARD, reportName, xmlRptName);
		if (path != null)
			return path; //poi infine verifichiamo se esiste nella cartella std

		return null;
	}
	/**
	 * Probes the same way as getReportPath but returns the location's name. It falls back to
	 * STANDARD without checking that the file exists there.
	 */
	public static String getReportFolderName(String reportName) {
		reportName = getReportFileName(reportName);

		String rptName = reportName;
		if (rptName.trim().toLowerCase().endsWith(".rpt")) {
			int i = rptName.toLowerCase().lastIndexOf(".rpt");	//prende l'indice iniziale di ".rpt" 
			rptName = rptName.substring(0, i);	//prende solo "Bali" partendo da "bali.rpt"
		}

		String xmlRptName = rptName+".xml";

		String path = null;

		path = getReportPathInFolder(ABSPropertiesChecker.ReportLocationType.CUSTOMER, reportName, xmlRptName);
		if (path != null)
			return ABSPropertiesChecker.ReportLocationType.CUSTOMER.toString(); // prima verifichiamo se esiste nella cartella customer

		path = getReportPathInFolder(ABSPropertiesChecker.ReportLocationType.ABSMODIFIED, reportName, xmlRptName);
		if (path != null)
			return ABSPropertiesChecker.ReportLocationType.ABSMODIFIED.toString(); //poi verifichiamo se esiste nella cartella modified

		return ABSPropertiesChecker.ReportLocationType.STANDARD.toString(); //altrimenti cartella std
	}

	private static String getReportPathInFolder(ABSPropertiesChecker.ReportLocationType reportLocationType, String reportName, String xmlRptName) {
		// The given report name is tried first and the ".xml" name second, in the folder built as
		// reportsPath/folderName/.
		String folder = MainReportServer.getInstance().getReportsPath() + File.separator + reportLocationType.getFolderName() + File.separator;
		String reportPath = folder + reportName;

		File f = new File(reportPath);
		if (f.exists()) {
			return "file:" + reportPath;
		}

		reportPath = folder + xmlRptName;
		f = new File(reportPath);
		if (f.exists()) {
			return "file:" + reportPath;
		}

		return null;
	}

	/**
	 * True only when the report exists in the CUSTOMER or ABSMODIFIED folder. The STANDARD folder
	 * is never checked.
	 */
	public static boolean isTaylorMadeReport(String reportName) {
		reportName = getReportFileName(reportName);

		String rptName = reportName;
		if (rptName.trim().toLowerCase().endsWith(".rpt")) {
			int i = rptName.toLowerCase().lastIndexOf(".rpt");	//prende l'indice iniziale di ".rpt" 
			rptName = rptName.substring(0, i);	//prende solo "Bali" partendo da "bali.rpt"
		}

		String xmlRptName = rptName+".xml";

		String reportPath = null;

		reportPath = getReportPathInFolder(ABSPropertiesChecker.ReportLocationType.CUSTOMER, reportName, xmlRptName);
		if (reportPath != null)
			return true; // prima verifichiamo se esiste nella cartella customer

		reportPath = getReportPathInFolder(ABSPropertiesChecker.ReportLocationType.ABSMODIFIED, reportName, xmlRptName);
		if (reportPath != null)
			return true; //poi verifichiamo se esiste nella cartella modified

		return false;
	}
	
	public static String getOperationName(SpecialField field) {
		// Maps special-type codes 0 to 17 to names. Any other code gives an empty string.
		switch (field.getSpecialType()) {
		case 0: return "PrintDate";
		case 1: return "PrintTime";
		case 2: return "ModificationDate";
		case 3: return "ModificationTime";
		case 4: return "DataDate";
		case 5: return "DataTime";
		case 6: return "RecordNumber";
		case 7: return "PageNumber";
		case 8: return "GroupNumber";
		case 9: return "TotalPageCount";
		case 10: return "ReportTitle";
		case 11: return "ReportComments";
		case 12: return "RecordSelection";
		case 13: return "GroupSelection";
		case 14: return "Filename";
		case 15: return "FileAuthor";
		case 16: return "FileCreationDate";
		case 17: return "PageNOfM";
		default: return "";
		}
	}
}
