package kd.bos.dataentity.resource;

/** Stand-in for the host platform's resource manager: gives back the text it is handed. */
public class ResManager {
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return text;
    }
}
