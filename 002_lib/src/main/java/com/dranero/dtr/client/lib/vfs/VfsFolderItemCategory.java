/*
 * Kinds of folder item (unknown, root, workspace folder, workspace, file and folder, plus
 * ambiguous variants) as shared constants. Each has a code from toString and display text from
 * getText.
 */
package com.dranero.dtr.client.lib.vfs;

public class VfsFolderItemCategory {

	private String m_name;
	private String m_text;

	/**
	 * Private, so only the constants declared here exist and identity comparison is enough to tell
	 * categories apart.
	 */
	private VfsFolderItemCategory(String name, String text) {
		m_name = name;
		m_text = text;
	}

	@Override
	public String toString() {
		return m_name;
	}
	
	public String getText() {
      return m_text;
	}

	public final static VfsFolderItemCategory UNKNOWN = new VfsFolderItemCategory("UNKNOWN", "unknown");
	public final static VfsFolderItemCategory ROOT = new VfsFolderItemCategory("ROOT", " root");
	public final static VfsFolderItemCategory WORKSPACE_FOLDER = new VfsFolderItemCategory("WORKSPACE_FOLDER", "workspace folder");
	public final static VfsFolderItemCategory WORKSPACE = new VfsFolderItemCategory("WORKSPACE", "workspace");
	public final static VfsFolderItemCategory FILE = new VfsFolderItemCategory("FILE", "file");
	public final static VfsFolderItemCategory FOLDER = new VfsFolderItemCategory("FOLDER", "folder");
	
	/**
	 * The ambiguous variants carry an "A-" prefix in their codes, for example "A-FOLDER". Only
	 * root, workspace folder, workspace and folder have such a variant; file and unknown do not.
	 */
	public final static VfsFolderItemCategory AMBIGUOUS_ROOT = new VfsFolderItemCategory("A-ROOT", "ambiguous root");
	public final static VfsFolderItemCategory AMBIGUOUS_WORKSPACE_FOLDER = new VfsFolderItemCategory("A-WORKSPACE_FOLDER", "ambiguous workspace folder");
	public final static VfsFolderItemCategory AMBIGUOUS_WORKSPACE = new VfsFolderItemCategory("A-WORKSPACE", "ambiguous workspace");
	public final static VfsFolderItemCategory AMBIGUOUS_FOLDER = new VfsFolderItemCategory("A-FOLDER", "ambiguous folder");
}
