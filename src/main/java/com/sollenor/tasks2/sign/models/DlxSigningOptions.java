/*
 * Wraps the list of signing configurations returned by the server. The list stays null until it is
 * set or filled by deserialization.
 */
package com.sollenor.tasks2.sign.models;

import java.util.List;

public class DlxSigningOptions {

    private List<DlxSigningConfiguration> Configurations;

    public List<DlxSigningConfiguration> getConfigurations() {
        return Configurations;
    }

    public void setConfigurations(List<DlxSigningConfiguration> configurations) {
        Configurations = configurations;
    }
}
