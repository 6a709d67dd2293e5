/*
 * Loads the native library, then on one ActiveX host calls SOF_GetUserList, releases the host,
 * prints the list and frees the library.
 */
package org.fenvavia.xtxapp.test;

import org.fenvavia.xtxapp.ActivexHost;
import org.fenvavia.xtxapp.ActivexVariant;

public class ConsoleTest {

	String testActiveX() {
		ActivexHost axh = ActivexHost.getInstance("{3F367B74-92D9-4C5E-AB93-234F8A91D5E6}");
		ActivexVariant result = new ActivexVariant();
		
		int rc = axh.invoke("SOF_GetUserList", result);
		
		axh.release();
				
		// A return code of 0 with a non-null string counts as success; any other case yields
		// "empty".
		if ( rc==0 && result.getString() != null ) {
			return result.getString();
		} else {
			return "empty";
		}
	}
	public static void main(String[] args) {
		ActivexHost.loadLibrary();
		ConsoleTest ct = new ConsoleTest();
		
		String userList = ct.testActiveX();
		System.out.println("User List: " + userList);
		
		ActivexHost.freeLibrary();
	}

}
