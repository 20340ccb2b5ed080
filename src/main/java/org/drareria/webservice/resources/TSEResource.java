/*
 * Exposes TSE connector operations over HTTP as a JAX-RS resource under drareria/{password}/tse.
 * Every handler fetches the shared connector from TSEConnectorFactory, and failures come back as
 * JSON strings built by JsonUtils, not as HTTP error statuses. POST {command} passes the JSON body
 * to execCommand. GET admin/{command} and admin/{command}/{param} map the segment onto
 * AdminCommands and wrap state-changing calls in loginAdmin and logoutAdmin.
 * admin/disable_tse/{token} disables the TSE and closes the connector.
 */
package org.drareria.webservice.resources;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.drareria.basic.BasicException;
import org.drareria.tpv.util.JsonUtils;
import org.drareria.tse.JTSEConnector;
import org.drareria.tse.TSEConnectorFactory;
import org.drareria.webservice.MobileServer;

@Path("drareria/{password}/tse")
public class TSEResource {

    private String password;


    private final Logger logger = Logger.getLogger(this.getClass().getName());

    public TSEResource(@PathParam("password") String password) {
        this.password = password;
    }

    @Path(value = "{command}")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(value = MediaType.TEXT_PLAIN)
    public String tseCmd(@PathParam("command") String cmd, String jsonParameters) {

        JTSEConnector tse;
        try {
            tse = TSEConnectorFactory.getInstance();
            // The command string and raw JSON body go to the connector unchanged; a JSONException
            // or BasicException becomes a JSON error string labelled with the command.
            return tse.execCommand(cmd, jsonParameters);
        } catch (JSONException | BasicException ex) {
            logger.error(ex.getMessage());
            return JsonUtils.jsonReturnExceptionString(cmd, ex);
        }
    }

    @Path(value = "admin/{command}")
    @GET
    @Produces(value = MediaType.TEXT_PLAIN)
    public String tseAdminCmd(@PathParam("command") String cmd) {

        JTSEConnector tse;
        AdminCommands admin_cmd;

        try {
            tse = TSEConnectorFactory.getInstance();

            // An unknown or differently cased name such as "Activate" throws
            // IllegalArgumentException, which the second catch turns into command_not_found.
            admin_cmd = AdminCommands.valueOf(cmd);
            switch (admin_cmd) {
                case deactivate:
                    // If deactivate throws, logoutAdmin is skipped and the BasicException handler
                    // builds the reply.
                    tse.loginAdmin();
                    tse.deactivate();
                    tse.logoutAdmin();
                    break;
                case activate:
                    tse.loginAdmin();
                    tse.activate();
                    tse.logoutAdmin();
                    break;
                case get_client_list:
                    StringBuilder clients = new StringBuilder();
                    // Each client name is followed by a newline, so an empty list gives an empty
                    // string; like the other listing and query cases, this returns plain text
                    // instead of the JSON status.
                    for (String client : tse.getClientList()) {
                        clients.append(client).append("\n");
                    }
                    return clients.toString();
                case show_exec_commands:
                    StringBuilder commands = new StringBuilder();
                    for (ExecCommands command : ExecCommands.values()) {
                        commands.append(command).append("\n");
                    }
                    return commands.toString();
                case show_admin_commands:
                    commands = new StringBuilder();
                    for (AdminCommands adminCommand : AdminCommands.values()) {
                        commands.append(adminCommand).append("\n");
                    }
                    return commands.toString();
                case get_manufacturer:
                    return tse.getManufacturer();
                case get_signature_algorithm:
                    return tse.getSignatureAlgorithm();
                case get_serial_nr:
                    return tse.getTSESerialNumber();
                case get_unique_id:
                    return tse.getUniqueTSEId() + "\n";
                case self_test:
                    return tse.selfTest();
                case unblock_users:
                    // Both users are unblocked with empty byte arrays and without an admin login.
                    tse.unblockUser("Admin", "".getBytes());
                    tse.unblockUser("TimeAdmin", "".getBytes());
                    return "Users Admin and TimeAdmin have been unblocked";
                case stop_server:
                    // Closes the connector and stops the endpoint, then falls through to the OK
                    // reply.
                    MobileServer.stop();
                    break;
                default:
                    // Reached by constants without a case here, such as register_client,
                    // disable_tse and delete_stored_data, which answer command_not_found.
                    return JsonUtils.jsonReturnString(cmd, ReturnCodes.command_not_found);
            }
            return JsonUtils.jsonReturnString(cmd, ReturnCodes.OK);
        } catch (BasicException ex) {
            logger.error("Command " + cmd + " failed: " + ex.getMessage());
            return JsonUtils.jsonReturnExceptionString(cmd, ex);
        } catch (IllegalArgumentException ex) {
            return JsonUtils.jsonReturnString(cmd, ReturnCodes.command_not_found);
        }
    }

    @Path(value = "admin/{command}/{param}")
    @GET
    @Produces(value = MediaType.TEXT_PLAIN)
    public String tseAdminCmdWithParam(@PathParam("command") String cmd,
            @PathParam("param") String param) {

        JTSEConnector tse;
        AdminCommands admin_cmd;

        try {
            tse = TSEConnectorFactory.getInstance();
            admin_cmd = AdminCommands.valueOf(cmd);
            // Login precedes the switch for both registration commands; logout runs only after
            // registerClient or deregisterClient returns normally.
            tse.loginAdmin();
            switch (admin_cmd) {
                case register_client:
                    tse.registerClient(param);
                    break;
                case deregister_client:
                    tse.deregisterClient(param);
                    break;
                default:
                    return JsonUtils.jsonReturnString(cmd, ReturnCodes.command_not_found);
            }
            tse.logoutAdmin();
            return JsonUtils.jsonReturnString(cmd, ReturnCodes.OK);
        } catch (BasicException ex) {
            logger.error("Command " + cmd + " failed: " + ex.getMessage());
            return JsonUtils.jsonReturnExceptionString(cmd, ex);
        } catch (IllegalArgumentException ex) {
            return JsonUtils.jsonReturnString(cmd, ReturnCodes.command_not_found);
        }
    }

    /**
     * JAX-RS prefers the template with more literal characters, so admin/disable_tse/x reaches
     * this method instead of tseAdminCmdWithParam.
     */
    @GET
    @Path(value = "admin/disable_tse/{security_token}")
    @Produces(value = MediaType.TEXT_PLAIN)
    public String disableTSE(@PathParam("security_token") String token) {
        JTSEConnector tse;

        try {
            tse = TSEConnectorFactory.getInstance();
            tse.loginAdmin();
            // The path token goes unchanged to disableSE; afterwards the connector is closed
            // without a logout call.
            tse.disableSE(token);
            tse.close();
            return JsonUtils.jsonReturnString("disable_tse", ReturnCodes.OK);
        } catch (BasicException ex) {
            logger.error("Command disable_tse failed: " + ex.getMessage());
            return JsonUtils.jsonReturnExceptionString("disable_tse", ex);
        }
    }
}
