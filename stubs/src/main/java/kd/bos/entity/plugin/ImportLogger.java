package kd.bos.entity.plugin;

/** Stand-in for the host platform's import logger. */
public class ImportLogger {

    /** One log line of an import row. */
    public static class ImportLog {
        private final String msg;

        public ImportLog(String msg) {
            this.msg = msg;
        }

        public String getMsg() {
            return msg;
        }
    }
}
