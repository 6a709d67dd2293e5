/*
 * Both public methods go through write, which copies a resource found relative to this class into
 * a file and turns a missing resource or any exception into false.
 */
package org.fenvavia.xtxapp;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 随类打包的本地库jcxtxhost.dll(32位)与jcxtxhost_x64.dll(64位)，写出到临时文件供System.load加载
 */
public class jcxtxhost {

	/** 写出32位本地库，成功返回true，未打包或无法写出返回false */
	public boolean writeTmpFile(String path) {
		return write("jcxtxhost.dll", path);
	}

	/** 写出64位本地库，成功返回true，未打包或无法写出返回false */
	public boolean writeTmpFile_x64(String path) {
		return write("jcxtxhost_x64.dll", path);
	}

	private boolean write(String resource, String path) {
		try (InputStream in = jcxtxhost.class.getResourceAsStream(resource)) {
			// Checked before the FileOutputStream opens, so a missing resource leaves no empty
			// file at path.
			if (in == null) {
				return false;
			}
			try (OutputStream out = new FileOutputStream(path)) {
				// If the copy fails partway, the exception gives false and the partly written file
				// stays at path.
				in.transferTo(out);
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
