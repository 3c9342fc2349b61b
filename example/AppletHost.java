/*
 * Example host: plays the browser page and the Java plug-in for TokenApplet. It hands the JSObject
 * stand-in a window object, starts the applet in a small frame, then reads commands from standard
 * input: "sign <slot> <text>", "detached <slot> <base64 digest>" and "logout <slot>".
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;

import javax.swing.JFrame;

import com.ellaria.pdi.applet.TokenApplet;

import netscape.javascript.JSObject;

public class AppletHost {

	/**
	 * A JavaScript object of the page: prints each call it receives.
	 */
	static class PrintingObject extends JSObject {
		@Override
		public Object call(String pMethodName, Object... pArgs) {
			String args = Arrays.toString(pArgs);
			System.out.println(pMethodName + "(" + args.substring(1, args.length() - 1) + ")");
			return null;
		}
	}

	public static void main(String[] args) throws Exception {
		JSObject.setWindow(new PrintingObject());
		TokenApplet applet = new TokenApplet();
		JFrame frame = new JFrame("Token Applet");
		frame.add(applet);
		frame.setSize(300, 100);
		frame.setVisible(true);
		applet.init();
		applet.start();

		JSObject callback = new PrintingObject();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			String[] words = line.trim().split(" ", 3);
			if (words[0].equals("sign") && words.length == 3)
				applet.sign(Integer.parseInt(words[1]), words[2], callback);
			else if (words[0].equals("detached") && words.length == 3)
				applet.signDetachSignature(Integer.parseInt(words[1]), words[2], callback);
			else if (words[0].equals("logout") && words.length == 2)
				applet.logout(Integer.parseInt(words[1]), callback);
			else if (!words[0].isEmpty())
				System.out.println("sign <slot> <text> | detached <slot> <base64 digest> | logout <slot>");
		}
		applet.stop();
		System.exit(0);
	}
}
