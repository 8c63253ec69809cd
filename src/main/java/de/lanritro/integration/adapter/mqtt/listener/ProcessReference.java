/*
 * Runs a server workflow for a stored user and process pair: both executeProcess overloads hand
 * the input document to the shared iXserv instance and differ only in the final id they pass.
 */
package de.lanritro.integration.adapter.mqtt.listener;

import de.lanritro.Copyright;
import de.lanritro.integration.server.api.Result;
import de.lanritro.integration.server.iXserv;
import de.lanritro.integration.server.license.model.InvalidLicenseException;
import de.lanritro.integration.starter.BaseProcessReference;
import de.lanritro.integration.util.x4documents.X4Document;

import java.rmi.RemoteException;

@Copyright("Copyright by Example Vendor. All rights reserved.")
public class ProcessReference extends BaseProcessReference {

    public ProcessReference(String x4user, String x4process) {
        super(x4user, x4process);
    }

    public ProcessReference(String processUrl) {
        super(processUrl);
    }

    /**
     * Passes 0L as the id, so callers without a pid of their own always send that fixed value;
     * remote and license exceptions propagate unchanged.
     */
    public Result executeProcess(X4Document input) throws RemoteException, InvalidLicenseException {
        return iXserv.INSTANCE.executeWorkflow(x4user, x4process, null, input, null, 0L);
    }

    /**
     * Same call as above, but forwards the caller's pid as given.
     */
    public Result executeProcess(X4Document input, long pid) throws RemoteException, InvalidLicenseException {
        return iXserv.INSTANCE.executeWorkflow(x4user, x4process, null, input, null, pid);
    }

}
