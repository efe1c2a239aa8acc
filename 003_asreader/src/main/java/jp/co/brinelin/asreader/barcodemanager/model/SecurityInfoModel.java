/*
 * One security parameter with its level: set in a request, filled from the engine's reply to a
 * query.
 */
package jp.co.brinelin.asreader.barcodemanager.model;

import jp.co.brinelin.asreader.barcodemanager.define.SecurityLevels;

public class SecurityInfoModel {
    public SecurityLevels.SecurityLevelType securityLevelType;
    public SecurityLevels.SecurityLevel securityLevel;

    public SecurityInfoModel(SecurityLevels.SecurityLevelType securityLevelType, SecurityLevels.SecurityLevel securityLevel) {
        this.securityLevelType = securityLevelType;
        this.securityLevel = securityLevel;
    }
}
