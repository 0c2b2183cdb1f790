package obvatia.dal.session;

import java.io.File;
import java.util.Comparator;

import obvatia.exceptions.ServerArchipelException;

/**
 * Orders update script files the way they must run: by version (each part as a number), then by
 * script number within the version. Files whose names are no script names come last, by name.
 */
public class FileComparator implements Comparator<File> {

	@Override
	public int compare(File f1, File f2) {
		DTOSqlScript s1 = parse(f1);
		DTOSqlScript s2 = parse(f2);
		if (s1 == null || s2 == null) {
			// A script file sorts before a file that is not a script. Two files that are not
			// scripts compare by name.
			return s1 != null ? -1 : s2 != null ? 1 : f1.getName().compareTo(f2.getName());
		}
		String[] v1 = s1.getScriptVersion().split("\\.");
		String[] v2 = s2.getScriptVersion().split("\\.");
		for (int i = 0; i < Math.min(v1.length, v2.length); i++) {
			// Parts compare as numbers, so 1.10 follows 1.9. A part that is not a number throws
			// NumberFormatException.
			int c = Integer.compare(Integer.parseInt(v1[i]), Integer.parseInt(v2[i]));
			if (c != 0) {
				return c;
			}
		}
		// When one version is a prefix of the other, the shorter comes first: 2.1 before 2.1.0.
		int c = Integer.compare(v1.length, v2.length);
		return c != 0 ? c : Integer.compare(s1.getScriptNumber(), s2.getScriptNumber());
	}

	private static DTOSqlScript parse(File file) {
		try {
			return new DTOSqlScript(file.toPath());
		} catch (ServerArchipelException e) {
			return null;
		}
	}
}
