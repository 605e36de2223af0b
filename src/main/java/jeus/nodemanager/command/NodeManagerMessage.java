/*
 * Carries one node manager command and its parameters as a mutable bean. The command code travels
 * with the target domain and server, the DAS location, credentials, shutdown options, process
 * state and patch or rollback settings. Each setter stores its argument unchanged, except
 * setDestinationDirPath, which first rewrites path separators for the running operating system.
 * Nothing is synchronized, so one instance should be filled in and read by a single thread.
 */
package jeus.nodemanager.command;

import java.io.File;

public class NodeManagerMessage {

    /**
     * The command code, which tells the receiver which of the other fields apply. It is null until
     * setMsgcode is called.
     */
    private NodeManagerCommand
    msgcode;
    private String domainName;
    private String serverName;
    private String dasName;
    private String dasUrl;
    private String serverUrl;
    private String userName;
    private String password;
    private boolean force;
    private boolean standby;

    /**
     * No unit is applied here; the value is stored and returned as given, and it stays 0 until
     * set.
     */
    private long shutdownTimeout;

    /**
     * Defaults to 0 until setPid is called, so a 0 here can mean the process id was never filled
     * in.
     */
    private int pid;
    private String serverState;
    private String patchFileName;
    private String nodeNames;

    private String applyPatch;

    private String actionOnError;
    private boolean rollback;
    private String destinationDirPath;
    private boolean isDasNode;



    /**
     * Unlike the other boolean fields, this one starts out true, so a message that never calls
     * setApplyDAS still has it enabled.
     */
    private boolean applyDAS = true;    //DAS 패치할 것인지 여부

    private String rollingPatchInfo;
    /**
     * Starts false and changes only through setUserInputPassword.
     */
    private boolean userInputPassword =false;

    public NodeManagerCommand getMsgcode() {
        return msgcode;
    }

    public void setMsgcode(NodeManagerCommand msgcode) {
        this.msgcode = msgcode;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getDasName() {
        return dasName;
    }

    public void setDasName(String dasName) {
        this.dasName = dasName;
    }

    public String getDasUrl() {
        return dasUrl;
    }

    public void setDasUrl(String dasUrl) {
        this.dasUrl = dasUrl;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isForce() {
        return force;
    }

    public void setForce(boolean force) {
        this.force = force;
    }

    public boolean isStandby() {
        return standby;
    }

    public void setStandby(boolean standby) {
        this.standby = standby;
    }

    public int getPid() {
        return this.pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public String getServerState() {
        return this.serverState;
    }

    public void setServerState(String serverState) {
        this.serverState = serverState;
    }

    public String getPatchFileName() {
        return patchFileName;
    }

    public void setPatchFileName(String patchFileName) {
        this.patchFileName = patchFileName;
    }

    public String getNodeNames() {
        return nodeNames;
    }

    public void setNodeNames(String nodeNames) {
        this.nodeNames = nodeNames;
    }

    public String getApplyPatch() {
        return applyPatch;
    }

    public void setApplyPatch(String applyPatch) {
        this.applyPatch = applyPatch;
    }

    public String getActionOnError() {
        return actionOnError;
    }

    public void setActionOnError(String actionOnError) {
        this.actionOnError = actionOnError;
    }

    public boolean isRollback() {
        return rollback;
    }

    public void setRollback(boolean rollback) {
        this.rollback = rollback;
    }

    public boolean isDasNode() {
        return isDasNode;
    }

    /**
     * The field is named isDasNode while the accessor pair is isDasNode/setDasNode, so
     * reflection-based tools see a property named dasNode.
     */
    public void setDasNode(boolean dasNode) {
        isDasNode = dasNode;
    }

    public boolean isApplyDAS() {
        return applyDAS;
    }

    public void setApplyDAS(boolean applyDAS) {
        this.applyDAS = applyDAS;
    }

    public String getRollingPatchInfo() {
        return rollingPatchInfo;
    }

    public void setRollingPatchInfo(String rollingPatchInfo) {
        this.rollingPatchInfo = rollingPatchInfo;
    }

    public String getDestinationDirPath() {
        return destinationDirPath;
    }

    /**
     * Normalizes the path to the local file separator before storing it. A null argument throws
     * NullPointerException at the replace call, and the field keeps its old value.
     */
    public void setDestinationDirPath(String destinationDirPath) {
        // The check is a case-insensitive substring test on os.name, so any name containing "win"
        // takes the Windows branch.
        String os = System.getProperty("os.name").toLowerCase();
        if(os.contains("win")) {
            // On Windows, "dir/sub" becomes "dir\sub", and existing backslashes are kept.
            destinationDirPath = destinationDirPath.replace("/", File.separator);
        }
        else {
            // Elsewhere the separator is "/", so "dir\sub" becomes "dir/sub" and forward slashes
            // are left as they are.
            destinationDirPath = destinationDirPath.replace("\\", File.separator);
        }
        this.destinationDirPath = destinationDirPath;
    }

    public long getShutdownTimeout() {
        return shutdownTimeout;
    }

    public void setShutdownTimeout(long shutdownTimeout) {
        this.shutdownTimeout = shutdownTimeout;
    }

    public boolean isUserInputPassword() {
        return userInputPassword;
    }

    public void setUserInputPassword(boolean userInputPassword) {
        this.userInputPassword = userInputPassword;
    }
}
