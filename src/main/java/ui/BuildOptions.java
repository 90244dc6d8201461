/*
 * Holds the static switches that choose logging, window style and branding.
 */
package ui;

public class BuildOptions {

    public static boolean SAVE_LOG_FILE = true;
    public static boolean USE_UNDECO = false;
    public static boolean BUILD_READM = false;
}
