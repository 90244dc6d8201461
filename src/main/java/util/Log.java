/*
 * Prints a tag and a message to stdout, which main routes into log.txt.
 */
package util;

public class Log {

    public static void e(String tag, String msg) {
        System.out.println(tag + " : " + msg);
    }
}
