package mc;

// MIDP 2.0 platform requests for m20 tel and m20 req: the device handles the URL, and when it
// asks for the MIDlet to end first, the app exits
class M20Worker extends ScriptError {

    String sendRequest(String url) {
        try {
            if (Main.app.platformRequest(url)) {
                Main0.exit();
            }
            return "";
        } catch (Exception e) {
            return new StringBuffer().append("Failed to request ").append(url).append(", reason ").append(e).toString();
        }
    }
}
