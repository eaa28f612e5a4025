public class LogHandler {

    /**
     * Writes each message as one line to standard output.
     */
    public void log(String message) {
        System.out.println(message);
    }
}
