/*
 * Chooses the TSE connector from configuration: tse_server.type selects the fake, Epson or
 * Swissbit class, whose getInstance() is returned.
 */
package org.drareria.tse;

import org.drareria.basic.BasicException;
import org.drareria.resources.AppConfig;

public class TSEConnectorFactory {

    /** @return the connector named by the property tse_server.type */
    public static JTSEConnector getInstance() throws BasicException {
        String type = AppConfig.getInstance().getProperty("tse_server.type");
        if ("fake".equals(type)) {
            return JTSEConnectorFake.getInstance();
        } else if ("epson".equals(type)) {
            return JTSEConnectorEpson.getInstance();
        } else if ("swissbit".equals(type)) {
            return JTSEConnectorSwissbit.getInstance();
        }
        // A missing property gives null, which matches no branch, so it also ends here with null
        // in the message.
        throw new BasicException("Unknown TSE type in tse_server.type: " + type);
    }
}
