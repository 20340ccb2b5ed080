/*
 * Starts the web service once on a free local port, then calls its admin and exec commands over
 * HTTP, checking either the whole text reply or the result field of a JSON reply. All tests share
 * that one server, and sorting by name puts stopServer after adminCommands,
 * adminCommandsWithParameter and execCommands, so it can shut the server down for good.
 */
package org.drareria.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.drareria.resources.AppConfig;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The jobs of the TSE server, called over HTTP; stopServer runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MobileServerTest {

    /**
     * The URL prefix of the running server, set once in startServer and used by every call.
     */
    private static String base;

    @BeforeClass
    public static void startServer() throws IOException {
        // Loads the repository's settings into AppConfig before the server starts, so the server
        // reads them.
        AppConfig.getInstance(new File(System.getProperty("basedir", "."), "tse_server.properties"));
        int port;
        // Binding port 0 lets the system pick a free port; the socket is closed again so the
        // server can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        MobileServer.start("http://localhost:" + port);
        // Exec commands sit directly under this prefix and admin commands under admin/.
        base = "http://localhost:" + port + "/drareria/secret/tse/";
    }

    private static String call(String path, String jsonBody) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(base + path).openConnection();
        // A body turns the call into a JSON POST; without one the request stays a GET.
        if (jsonBody != null) {
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json");
            con.setDoOutput(true);
            try (OutputStream out = con.getOutputStream()) {
                out.write(jsonBody.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getResponseCode sends the request; any status but 200 fails the test with the path as
        // message, so error replies are never read as text.
        assertEquals(path, 200, con.getResponseCode());
        // The delimiter \A matches only at the start of input, so next() returns the whole body as
        // one token; an empty body gives an empty string.
        try (InputStream in = con.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }

    /**
     * Parses the reply as JSON and returns its result field, such as OK or command_not_found.
     */
    private static String result(String path, String jsonBody) throws IOException {
        return new JSONObject(call(path, jsonBody)).getString("result");
    }

    @Test
    public void adminCommands() throws IOException {
        assertEquals("OK", result("admin/deactivate", null));
        assertEquals("OK", result("admin/activate", null));
        // Some admin commands answer with plain text instead of JSON, so these compare the raw
        // body.
        assertEquals("Users Admin and TimeAdmin have been unblocked", call("admin/unblock_users", null));
        // Expects exactly two clients, each followed by a line feed.
        assertEquals("ks01\nks02\n", call("admin/get_client_list", null));
        assertTrue(call("admin/show_exec_commands", null).startsWith("startTransaction\n"));
        assertTrue(call("admin/show_admin_commands", null).endsWith("stop_server\n"));
        assertEquals("Acme Test Division", call("admin/get_manufacturer", null));
        assertEquals("ecdsa-plain-SHA256", call("admin/get_signature_algorithm", null));
        String serial = call("admin/get_serial_nr", null);
        // The unique id must be the serial number plus a line feed, and self_test must report that
        // same serial.
        assertEquals(serial + "\n", call("admin/get_unique_id", null));
        JSONObject selfTest = new JSONObject(call("admin/self_test", null));
        assertEquals(serial, selfTest.getJSONObject("return-params").getString("serialNumber"));
        // An unknown admin command still answers with status 200, since call asserts it, and
        // reports command_not_found in the result.
        assertEquals("command_not_found", result("admin/no_such_command", null));
    }

    @Test
    public void adminCommandsWithParameter() throws IOException {
        // The path segment after the command is its parameter, here a client id that is registered
        // and then deregistered.
        assertEquals("OK", result("admin/register_client/ks03", null));
        assertEquals("OK", result("admin/deregister_client/ks03", null));
        // The confirmation phrase is passed the same way, as the parameter segment.
        assertEquals("OK", result("admin/disable_tse/I_Know_this_can_never_be_undone", null));
        assertEquals("command_not_found", result("admin/no_such_command/ks03", null));
    }

    @Test
    public void execCommands() throws IOException {
        // processData is Base64 text; the same body serves all four commands, and each must return
        // OK.
        String params = "{\"processData\":\"QmVsZWc=\",\"withDelete\":false}";
        for (String cmd : new String[] {"startTransaction", "updateTransaction", "finishTransaction", "exportData"}) {
            assertEquals(cmd, "OK", result(cmd, params));
        }
        assertEquals("command_not_found", result("noSuchCommand", "{}"));
        // Malformed JSON still gets status 200, with exception_thrown in the result instead of an
        // HTTP error.
        assertEquals("exception_thrown", result("startTransaction", "not json"));
        // An empty JSON object as the body also ends in exception_thrown.
        assertEquals("exception_thrown", result("updateTransaction", "{}"));
    }

    @Test
    public void stopServer() throws IOException {
        try {
            // stop_server may close the connection before it replies, so an IOException here is
            // accepted and any reply is ignored.
            call("admin/stop_server", null);
        } catch (IOException ex) {
            // the server stops before it answers
        }
        try {
            // Once the server is down, connecting fails with an IOException; any answer fails the
            // test.
            call("admin/get_manufacturer", null);
            fail("the server still answers");
        } catch (IOException ex) {
            // expected
        }
    }
}
