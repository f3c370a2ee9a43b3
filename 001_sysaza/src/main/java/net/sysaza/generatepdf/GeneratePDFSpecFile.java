/*
 * Holds format templates for a TypeScript test spec. The spec logs in with a token, sets a print
 * title for a content node and calls window.print.
 */
package net.sysaza.generatepdf;

public class GeneratePDFSpecFile {

	static final String IMPORTS  = "import { LoginToken } from './login-token.po';\n"
			+ "import { Util } from './action-functions/utility/util.po';\n";
	
	static final String DESCRIBE = "\ndescribe('Print Content Node %s ', () => {\n\n";
  
	/**
	 * Indexed slots let one argument fill several places: %1$s is the content id, used both as the
	 * test name and as CONTENT_ID. %2$s is the token and %3$s the timestamp.
	 */
	static final String IT = "\n  it('%1$s', async () => { \n\n"
			+ "    process.env.NWTOKEN = '%2$s'\n" 
			+ "    process.env.CONTENT_ID = '%1$s'\n"
			+ "    const loginPage = new LoginToken();\n\n"
			+ "    try {\n" 
			+ "      await loginPage.doLogin();\n" 
			+ "      const timeStamp: string = '%3$s';\n"
			+ "      await Util.executeAsyncScript(`this.setPrintTitle(\"${process.env.CONTENT_ID}\", \"${timeStamp}\");`, true);\n"
			+ "      await browser.execute('return window.print()');\n"
			+ "    } catch (e) {\n"
			+ "      fail(e);\n"
			+ "    }\n"
			+ "  });";

	
	private GeneratePDFSpecFile() {
		// This class is only internal/system related, so there should be no need to instantiate.
	}

}
