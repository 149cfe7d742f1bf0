/*
 * Stand-in for the platform: localized resources. The stand-in holds one language, so the text
 * passed in is the text handed out, formatted with the arguments when there are any.
 */
package kd.bos.dataentity.resource;

public class ResManager {

	public static String loadKDString(String text, String key, String project, Object... args) {
		return args.length == 0 ? text : String.format(text, args);
	}
}
