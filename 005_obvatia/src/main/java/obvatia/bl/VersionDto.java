package obvatia.bl;

import java.io.Serializable;
import java.util.Objects;

/**
 * The version of one library or program: major.minor.micro.release[.patchNo] as read from a
 * manifest, the version type (Version.VER_*), and the git hashes of the build and of its patch.
 */
public class VersionDto implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Length of the short form of a hash.
	 */
	private static final int SHORT_HASH_LENGTH = 11;

	private String major;
	private String minor;
	private String micro;
	private String release;
	private String patchNo;
	private String other;
	private int versionType;
	private String hash;
	private String hashOfPatch;

	public String getMajor() {
		return major;
	}

	public void setMajor(String major) {
		this.major = major;
	}

	public String getMinor() {
		return minor;
	}

	public void setMinor(String minor) {
		this.minor = minor;
	}

	public String getMicro() {
		return micro;
	}

	public void setMicro(String micro) {
		this.micro = micro;
	}

	public void setRelease(String release) {
		this.release = release;
	}

	public String getPatchNo() {
		return patchNo;
	}

	public void setPatchNo(String patchNo) {
		this.patchNo = patchNo;
	}

	/**
	 * Sets the rest of a version that does not follow the usual numbering, e.g. of the database
	 * software, with its leading separator (".0.0.0").
	 */
	public void setOther(String other) {
		this.other = other;
	}

	public int getVersionType() {
		return versionType;
	}

	public void setVersionType(int versionType) {
		this.versionType = versionType;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public String getHashOfPatch() {
		return hashOfPatch;
	}

	public void setHashOfPatch(String hashOfPatch) {
		this.hashOfPatch = hashOfPatch;
	}

	/**
	 * @return true when a patch belongs to this version (a patch number or the hash of a patch)
	 */
	public boolean isPatched() {
		// An empty string counts as no patch, the same as null.
		return !isEmpty(patchNo) || !isEmpty(hashOfPatch);
	}

	/**
	 * Two versions are compatible when major, minor, micro and release are equal, and, when both
	 * carry a patch number, the patch numbers as well. So a base version is compatible with its
	 * patch.
	 */
	public boolean isVersionCompatibleTo(VersionDto other) {
		if (other == null) {
			return false;
		}
		if (!equalVersionMajorMinorMicro(other) || !Objects.equals(release, other.release)) {
			return false;
		}
		return isEmpty(patchNo) || isEmpty(other.patchNo) || patchNo.equals(other.patchNo);
	}

	public boolean equalVersionMajorMinorMicro(VersionDto other) {
		return other != null && Objects.equals(major, other.major) && Objects.equals(minor, other.minor)
				&& Objects.equals(micro, other.micro);
	}

	/**
	 * @return major.minor.micro with two digits each, as the database script names carry it
	 *         (e.g. "05.02.01")
	 */
	public String getVersionForDBScripts() {
		// Example: major "5", minor "2" and micro null give "05.02.00". A part of three or more
		// digits is kept whole.
		return twoDigits(major) + "." + twoDigits(minor) + "." + twoDigits(micro);
	}

	/**
	 * @return the version as setVersion reads it back: major.minor.micro.release[.patchNo]
	 */
	public String getFullAbsVersion() {
		return toString(true, false);
	}

	/**
	 * @param withRelease append release and patch number
	 * @param withHash append the hash (and the hash of the patch) in brackets
	 */
	public String toString(boolean withRelease, boolean withHash) {
		return toString(withRelease, withHash, false);
	}

	/**
	 * @param withRelease append release and patch number
	 * @param withHash append the hash (and the hash of the patch) in brackets
	 * @param shortHash shorten the hashes
	 */
	public String toString(boolean withRelease, boolean withHash, boolean shortHash) {
		StringBuilder sb = new StringBuilder();
		// A null major or minor is printed as "null", while a null micro is left out.
		sb.append(major).append('.').append(minor);
		if (micro != null) {
			sb.append('.').append(micro);
		}
		if (withRelease) {
			if (!isEmpty(release)) {
				sb.append('.').append(release);
			}
			if (!isEmpty(patchNo)) {
				sb.append('.').append(patchNo);
			}
		}
		// The other part is appended even when withRelease is false. It follows micro, or release
		// and patch number when those are appended.
		if (!isEmpty(other)) {
			sb.append(other);
		}
		if (withHash && !isEmpty(hash)) {
			sb.append(" (").append(shortHash ? shorten(hash) : hash);
			if (!isEmpty(hashOfPatch)) {
				sb.append(", patch ").append(shortHash ? shorten(hashOfPatch) : hashOfPatch);
			}
			sb.append(')');
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		return toString(true, true, false);
	}

	private static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	private static String shorten(String hash) {
		// Example: a 40-character hash is cut to its first 11 characters, and a shorter one is
		// kept whole.
		return hash.length() > SHORT_HASH_LENGTH ? hash.substring(0, SHORT_HASH_LENGTH) : hash;
	}

	private static String twoDigits(String part) {
		if (part == null) {
			return "00";
		}
		return part.length() < 2 ? "0" + part : part;
	}
}
