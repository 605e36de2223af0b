/*
 * Handles one node manager request on its own daemon thread. The constructor takes an accepted
 * socket and the request line already read from it. run splits that line on whitespace, maps the
 * first token to a NodeManagerCommand and copies positional tokens into a NodeManagerMessage. A
 * few commands are answered here: version, patch listing, connect, disconnect and stopping the
 * node manager. The rest go to MessageHandler, and its string becomes the reply. Rolling-patch
 * setup may also copy a patch file into the library tree, or zip patch directories into patch.zip
 * through the class's file filter. Results and failures go back as one marker-prefixed OK or ERR
 * line, except an InvalidMessageException, which closes the connection without a reply.
 */
package jeus.nodemanager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.nio.file.CopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import jeus.node.exception.NodeTaskCommandException;
import jeus.nodemanager.command.NodeManagerCommand;
import jeus.nodemanager.command.NodeManagerMessage;
import jeus.nodemanager.exception.InvalidMessageException;
import jeus.nodemanager.exception.NodeManagerException;
import jeus.util.JeusVersion;
import jeus.util.file.FileUtils;
import jeus.util.file.ZipUtility;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_NodeManager;
import jeus.util.nodemanager.NodeManagerContext;

/**
 * Each instance serves exactly one request: run parses the stored command once, writes at most one
 * reply line, and the thread then ends.
 */
public class NodeManagerHandler extends Thread {
    /**
     * Used only to write the reply and to close the connection on failure; the request itself
     * arrives through the command string.
     */
    private Socket socket;
    private BufferedWriter output;
    
    /**
     * Whole request line; its first whitespace-separated token must be a NodeManagerCommand
     * constant name and the rest are positional arguments.
     */
    private String command;
    
    /**
     * Picks the files that go into patch.zip. A file is accepted only if it is a regular file and
     * its prefix matches the name of its canonical parent directory, so jext*, jlext* and jnext*
     * files count only inside directories named jext, jlext and jnext. For example jext_a.jar
     * under jext passes, the same file under jlext fails, and other.jar fails everywhere because
     * no prefix matches.
     */
    private FileFilter patchFileFilter = new FileFilter() {
        @Override
        public boolean accept(File pathfile) {
            boolean isRightFile = false, isRightDirectory = false;
            try {
                String filename = pathfile.getName();
                File parentDir = new File(pathfile.getCanonicalPath()).getParentFile();
                // lastIndexOf > 0 checks that ".jar" or ".zip" appears somewhere after the first
                // character, not only at the end. So "a.jar" and "a.jar.bak" both pass, while
                // ".jar" alone does not; patch.zip is excluded by name.
                isRightFile = (pathfile.isFile() && !filename.equals("patch.zip") && (((filename.lastIndexOf(".jar") > 0) || (filename.lastIndexOf(".zip") > 0))));
                
                if (filename.startsWith("jext")) {
					if (parentDir.getName().equals("jext")) {
                        isRightDirectory = true;
                    }
                } else if (filename.startsWith("jlext")) {
					if (parentDir.getName().equals("jlext")) {
                        isRightDirectory = true;
                    }
                } else if (filename.startsWith("jnext")) {
					if (parentDir.getName().equals("jnext")) {
                        isRightDirectory = true;
                    }
                }
            } catch (IOException ioe) {
                // A canonical path that cannot be resolved rejects the file, so one bad entry does
                // not abort the whole archive.
                return false;
            }
            
            return isRightDirectory && isRightFile;
        }
    };

    private static JeusLogger logger = JeusNodeManager.getLogger();

    /**
     * The thread is a daemon named after this class, so pending handlers do not keep the JVM
     * alive. The writer is created here, so an IOException from getOutputStream reaches the caller
     * before the thread exists.
     */
    public NodeManagerHandler(Socket socket, String command) throws IOException {
        super(NodeManagerHandler.class.getName());
        super.setDaemon(true);
        this.socket = socket;
        // OutputStreamWriter without a charset encodes with the platform default charset.
        output = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));

        this.command = command;
    }

    public void run() {
        StringBuilder logMessage = new StringBuilder();
        try {
            // StringTokenizer splits on default whitespace, so arguments can never contain spaces,
            // and runs of spaces produce no empty tokens.
            StringTokenizer tokenizer = new StringTokenizer(command);
            List<String> tokens = new ArrayList<>(tokenizer.countTokens());

            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                tokens.add(token);
            }

            // An empty command has no token 0; the IndexOutOfBoundsException is caught by the
            // generic handler below and answered with an ERR line.
            String msgCodeStr = tokens.get(0);
            NodeManagerCommand nodeManagerCommand = null;
            try {
            	// valueOf needs the exact constant name, case-sensitive. An unknown name is
            	// logged, rethrown and ends up as an ERR reply rather than reaching the default
            	// branch.
            	nodeManagerCommand = NodeManagerCommand.valueOf(msgCodeStr);
            } catch (IllegalArgumentException e) {
            	if (logger.isLoggable(JeusMessage_NodeManager._153_LEVEL)) {
					logger.log(JeusMessage_NodeManager._153_LEVEL, JeusMessage_NodeManager._153, e);
                }
                throw e;
            }
				
            NodeManagerMessage msg = new NodeManagerMessage();
            msg.setMsgcode(nodeManagerCommand);
            
            String result = null;
            switch (nodeManagerCommand) {
                // Answered locally: the reply carries the version string, e.g. "OK <version>", and
                // the message object is never handed on.
                case JAVA: 
                    for (int i = 0; i < tokens.size(); i++) {
                        logMessage.append(tokens.get(i)).append(" ");
                    }
                    result = JeusVersion.getVersion();
                    break;
                case CONNECT: 
                case DISCONNECT: 
                    for (int i = 0; i < tokens.size(); i++) {
                        logMessage.append(tokens.get(i)).append(" ");
                    }
                    break;
                    
				// Needs at least 11 tokens. The log loop stops at index 6, so the password at
				// index 7 and everything after it stay out of the log.
				case SET_SERVER_INFO:
					msg.setDomainName(tokens.get(1));
					msg.setDasName(tokens.get(2));
					msg.setDasUrl(tokens.get(3));
					msg.setPid(Integer.parseInt(tokens.get(4)));
					msg.setServerState(tokens.get(5));
					msg.setUserName(tokens.get(6));
					msg.setPassword(tokens.get(7));
					msg.setApplyDAS(Boolean.parseBoolean(tokens.get(8)));
					msg.setServerName(tokens.get(9));
					msg.setServerUrl(tokens.get(10));

					for (int i = 0; i < 7; i++) {
                        logMessage.append(tokens.get(i)).append(" ");
                    }
					break;
					
                // Needs at least 8 tokens: command, domain, server, user, password, DAS URL,
                // force, standby, with an optional user-input-password flag at index 8. There is
                // no break, so it falls through to fill indices 1 to 4 like the admin case.
                case START_MANAGED_SERVER: 
                	if (tokens.size() < 8) {
                		throw new IllegalArgumentException("Specify the Domain Administration Server URL when starting a managed server.");
                	}
                	
					msg.setDasUrl(tokens.get(5));
					msg.setForce(Boolean.parseBoolean(tokens.get(6)));
					msg.setStandby(Boolean.parseBoolean(tokens.get(7)));
					if (tokens.size() > 8) {
						msg.setUserInputPassword(Boolean.parseBoolean(tokens.get(8)));
					}
                // Index 4 holds the password, which the loop below leaves out of the log line.
                case START_ADMIN_SERVER: 
                    msg.setDomainName(tokens.get(1));
                    msg.setServerName(tokens.get(2));
                    msg.setUserName(tokens.get(3));
                    msg.setPassword(tokens.get(4));
                    
                    for (int i = 0; i < tokens.size(); i++) {
                        if (i == 4) continue;
                        
                        logMessage.append(tokens.get(i)).append(" ");
                    }
                    
                    // Only the admin server reads optional flags at 5 and 6, since for a managed
                    // server those indices already hold the DAS URL and force. Six tokens here
                    // would make get(6) throw and produce an ERR reply.
                    if ((nodeManagerCommand == NodeManagerCommand.START_ADMIN_SERVER) && (tokens.size() > 5)) {
						msg.setForce(Boolean.parseBoolean(tokens.get(5)));
						msg.setStandby(Boolean.parseBoolean(tokens.get(6)));
						if (tokens.size() > 7) {
                            msg.setUserInputPassword(Boolean.parseBoolean(tokens.get(7)));
                        }
                    }
                    
                    break;
                // Needs at least 6 tokens, with the shutdown timeout at index 5. A PID is taken
                // only when a 7th token exists, because the loop reaches i == 6 only then.
                case STOP_SERVER: 
                    msg.setDomainName(tokens.get(1));
                    msg.setServerName(tokens.get(2));
                    msg.setUserName(tokens.get(3));
                    msg.setPassword(tokens.get(4));
					msg.setShutdownTimeout(Long.parseLong(tokens.get(5)));

                    for (int i = 0; i < tokens.size(); i++) {
                        if (i == 4) continue;
						if (i == 6) {
							msg.setPid(Integer.parseInt(tokens.get(6)));
                        }

                        logMessage.append(tokens.get(i)).append(" ");
                    }
                    break;
					
                case STATE_SERVER: 
                    msg.setDomainName(tokens.get(1));
                    msg.setServerName(tokens.get(2));
                    msg.setUserName(tokens.get(3));
                    msg.setPassword(tokens.get(4));
                    
                    // Logs indices 0 to 3 only, so the password at index 4 is not written.
                    for (int i = 0; i < 4; i++) {
                        logMessage.append(tokens.get(i)).append(" ");
                    }
                    break;

				// Needs at least 8 tokens. Index 5 must be the exact text of APPLY_PATCH or
				// REMOVE_PATCH, otherwise a NodeManagerException becomes an ERR reply. A patch
				// file name at index 8 is optional.
				case ROLLING_PATCH_DAS: {
					msg.setDomainName(tokens.get(1));
					msg.setServerName(tokens.get(2));
					msg.setNodeNames(tokens.get(3));
					msg.setApplyDAS(Boolean.parseBoolean(tokens.get(4)));

					String patchCommand = tokens.get(5);
					msg.setActionOnError(tokens.get(6));
					msg.setRollback(Boolean.parseBoolean(tokens.get(7)));

					if(!patchCommand.equals(NodeManagerCommand.APPLY_PATCH.toString()) && !patchCommand.equals(NodeManagerCommand.REMOVE_PATCH.toString())) {
						throw new NodeManagerException("unknown operation ["+patchCommand+"] : "+NodeManagerCommand.APPLY_PATCH+" or "+NodeManagerCommand.REMOVE_PATCH);
					}
					msg.setApplyPatch(patchCommand);

					for (int i = 0; i < tokens.size(); i++) {
						logMessage.append(tokens.get(i)).append(" ");
						if (i == 8) {
							msg.setPatchFileName(tokens.get(8));
						}
					}
					break;
				}
				// Builds the rolling-patch info string "nodeNames command actionOnError [file]"
				// from tokens 2 to 5 and stores it in the message for MessageHandler. Token 5, the
				// file name, is optional.
				case SET_ROLLING_PATCH_INFO: {
					for (int i = 0; i < tokens.size(); i++) {
						logMessage.append(tokens.get(i)).append(" ");
					}

					msg.setDomainName(tokens.get(1));
					String nodeNames = tokens.get(2);
					String applyPatchCommand = tokens.get(3);
					String actionOnError = tokens.get(4);
					String filename = null;
					if(tokens.size() > 5) {
						filename = tokens.get(5);
					}

					StringBuilder builder = new StringBuilder();
					builder = builder.append(nodeNames).append(" ").append(applyPatchCommand).append(" ").append(actionOnError == null ? NodeManagerConstants.ActionOnErrorType.CONTINUE.toString() : actionOnError);

					NodeManagerContext context = JeusNodeManager.getInstance().getContext();
					// For removal the file name is passed on as given, without touching the file
					// system.
					if(applyPatchCommand.equals(NodeManagerCommand.REMOVE_PATCH.toString())) {
						if (filename != null && !filename.isEmpty()) {
							builder.append(" ").append(filename);
						}
					} else {
						if (filename != null && !filename.isEmpty()) {// if contain filename
							// The context picks the library subdirectory for this file name. A
							// relative name is then resolved inside that subdirectory, while an
							// absolute one is used as is.
							String patchPrefix = context.getPatchDirForFileName(filename);
							if (patchPrefix == null) {
								throw new NodeTaskCommandException("Not suitable patch file name.");
							}

							File patchDir = new File(context.getLibDirPath() + File.separator + patchPrefix);

							File patchFile = new File(filename);
							if (!patchFile.isAbsolute()) {
								patchFile = new File(patchDir, filename);
							}

							if(patchFile.isDirectory()) {
								throw new NodeTaskCommandException("A patch cannot be created with directories..");
							}

							if(!patchFile.exists()) {
								throw new NodeTaskCommandException("File Not Found. [" + patchFile.getAbsolutePath() + "]");
							}

							// A file whose parent differs from the absolute patch directory path
							// is first copied into that directory, and only its bare name goes
							// into the info string. For example, /tmp/x.jar becomes
							// lib/<prefix>/x.jar and the string gets "x.jar".
							if(!patchFile.getParent().equals(patchDir.getAbsolutePath())) {
								FileUtils.copy(patchFile, new File(patchDir, patchFile.getName()), new CopyOption[0]);
								builder.append(" ").append(patchFile.getName());
							} else {
								builder.append(" ").append(filename);
							}
						} else {
							// With no file name given, every patch directory that exists and has
							// at least one entry is gathered. If none qualifies, the request
							// fails.
							List<File> tobeCompressed = new ArrayList<>();
							for(String dirPath : context.getAllPatchDirPath()) {
								File dir = new File(dirPath);
								if(dir.exists() && dir.list().length >= 1) {
									tobeCompressed.add(dir);
								}
							}

							// The archive is always written to patch.zip directly under the
							// library directory, and the info string then names "patch.zip".
							File patchFile = new File(context.getLibDirPath(), "patch.zip");
							if(tobeCompressed.size() <= 0) {
								throw new NodeTaskCommandException("Patch file Not Found.");
							} else {
								try {
									ZipUtility.compressMultipleFiles(tobeCompressed, patchFile, patchFileFilter);
								} catch (IOException e) {
									e.printStackTrace();
									throw e;
								}
							}

							builder.append(" ").append("patch.zip");
						}
					}

					msg.setRollingPatchInfo(builder.toString());
					break;
				}
				case GET_ROLLING_PATCH_INFO: {
					for (int i = 0; i < tokens.size(); i++) {
						logMessage.append(tokens.get(i)).append(" ");
					}

					msg.setDomainName(tokens.get(1));
					break;
				}
				// Needs at least 7 tokens, and all 7 are logged. An 8th token is a patch file name
				// when the user name is "code", otherwise a password. With 9 or more tokens, index
				// 7 is always the password and index 8 the file name, e.g. "... admin pw p.zip".
				case ROLLING_PATCH: {
                    msg.setDomainName(tokens.get(1));
                    msg.setDasUrl(tokens.get(2));
                    msg.setApplyPatch(tokens.get(3));
                    msg.setActionOnError(tokens.get(4));
                    msg.setDasNode(Boolean.parseBoolean(tokens.get(5)));
                    msg.setUserName(tokens.get(6));

                    for (int i = 0; i < 7; i++) {
                        logMessage.append(tokens.get(i)).append(" ");
                    }

                    if (tokens.size() > 7) {
						if (!"code".equals(msg.getUserName())) {
							msg.setPassword(tokens.get(7));
						} else {
							msg.setPatchFileName(tokens.get(7));
                            logMessage.append(tokens.get(7)).append(" ");
                        }
                    }

                    if (tokens.size() > 8) {
						msg.setPassword(tokens.get(7));
						msg.setPatchFileName(tokens.get(8));
                        logMessage.append(tokens.get(8));
                    }

					break;
				}
                // Same layout as ROLLING_PATCH from index 3 on: with user "code", index 4 is the
                // patch file name, otherwise the password. A 6th token is always the file name,
                // and only file names are added to the log.
                case APPLY_PATCH:
                case REMOVE_PATCH: {
                    msg.setDomainName(tokens.get(1));
                    msg.setDasUrl(tokens.get(2));
                    msg.setUserName(tokens.get(3));
                    
                    for (int i = 0; i < 4; i++) {
                        logMessage.append(tokens.get(i)).append(" ");
                    }

                    if (tokens.size() > 4) {
						if ("code".equals(msg.getUserName())) {
							msg.setPatchFileName(tokens.get(4));
                            logMessage.append(tokens.get(4)).append(" ");
                        } else {
							msg.setPassword(tokens.get(4));
                        }
                    }

                    if (tokens.size() > 5) {
                        msg.setPatchFileName(tokens.get(5));
                        logMessage.append(tokens.get(5));
                    }
                    break;
                }
                // Answered locally. Each map entry is rendered as "#PC#key#PC#value" and the
                // entries are joined with no separator; an empty map gives an empty result, so the
                // reply is a bare "OK".
                case PATCH_INFO: {
                    for (int i = 0; i < tokens.size(); i++) {
                        logMessage.append(tokens.get(i)).append(" ");
                    }

					Map<String, String> patchFiles = JeusNodeManager.getInstance().getPatchInfo();

                    StringBuilder buffer = new StringBuilder();
                    for (Map.Entry<String, String> entry : patchFiles.entrySet()) {
                        buffer.append("#PC#").append(entry.getKey()).append("#PC#").append(entry.getValue());
                    }

                    result = buffer.toString();
                    break;
                }
                // An optional stop-server flag and timeout choose the two-argument stop. Without
                // arguments the no-argument stop is used. The reply is still written afterwards.
                case STOP_NODE_MANAGER: {
                    for (int i = 0; i < tokens.size(); i++) {
                        logMessage.append(tokens.get(i)).append(" ");
                    }
                    if (tokens.size() > 1) {
                        boolean stopServer;
                        long shutdownTimeout;
                        try {
                            stopServer = Boolean.parseBoolean(tokens.get(1));
                            shutdownTimeout = tokens.size() > 2 ? Long.parseLong(tokens.get(2)) : -1;
                        } catch (Exception e) {
                            stopServer = false;
                            shutdownTimeout = -1;
                        }
						JeusNodeManager.getInstance().stopNodeManager(stopServer, shutdownTimeout);
                    } else {
						JeusNodeManager.getInstance().stopNodeManager();
                    }
                    break;
                }
				
				case START_PROCESS:
				case STOP_PROCESS:
					for (int i = 0; i < tokens.size(); i++) {
						logMessage.append(tokens.get(i)).append(" ");
                    }
					
					msg.setDomainName(tokens.get(1));
					msg.setServerName(tokens.get(2));
					break;
					
                // With a user name other than "code", tokens 4 to 6 are password, file name and
                // destination directory. With "code" there is no password and they shift to 4 and
                // 5. The password is never logged.
                case DOMAIN_BACKUP:
                    msg.setDomainName(tokens.get(1));
                    msg.setDasUrl(tokens.get(2));
                    msg.setUserName(tokens.get(3));

                    for (int i = 0; i < 4; i++) {
                        logMessage.append(tokens.get(i)).append(" ");
                    }

					if (!"code".equals(msg.getUserName())) {
						msg.setPassword(tokens.get(4));
						msg.setPatchFileName(tokens.get(5));
						msg.setDestinationDirPath(tokens.get(6));
                        logMessage.append(tokens.get(5)).append(" ").append(tokens.get(6));
					} else {
						msg.setPatchFileName(tokens.get(4));
						msg.setDestinationDirPath(tokens.get(5));
                        logMessage.append(tokens.get(4)).append(" ").append(tokens.get(5));
					}

                    break;
                // Reached only for constants that valueOf accepted but no case above handles.
                default: {
                    for (int i = 0; i < tokens.size(); i++) {
                        logMessage.append(tokens.get(i)).append(" ");
                    }
                    throw new NodeManagerException("Unknown command");
                }
            }
            
            if (logger.isLoggable(JeusMessage_NodeManager._152_LEVEL)) {
                logger.log(JeusMessage_NodeManager._152_LEVEL, JeusMessage_NodeManager._152, logMessage);
            }

            // These five commands were answered above, so they skip MessageHandler. Every other
            // command's reply is whatever MessageHandler.handle returns, which replaces any local
            // result.
            if (!(nodeManagerCommand == NodeManagerCommand.CONNECT || 
            		nodeManagerCommand == NodeManagerCommand.DISCONNECT || 
            		nodeManagerCommand == NodeManagerCommand.JAVA || 
            		nodeManagerCommand == NodeManagerCommand.STOP_NODE_MANAGER ||
            		nodeManagerCommand == NodeManagerCommand.PATCH_INFO)) {
                MessageHandler msgHandler = new MessageHandler(msg);
                result = msgHandler.handle();
            }

            // The reply is one CRLF-terminated line: the fixed marker, "OK", and " result" only
            // when the result is non-empty.
            output.write("_NM973630NM_");
            output.write("OK");
            if (result != null && result.length() > 0) {
                output.write(" " + result);
            }
            output.write("\r\n");
            output.flush();		
            
        } catch (InvalidMessageException e) {
        	// This failure gets no reply line; the client only sees the connection close.
        	if (logger.isLoggable(JeusMessage_NodeManager._153_LEVEL)) {
				logger.log(JeusMessage_NodeManager._153_LEVEL, JeusMessage_NodeManager._153, e);
            }
            try {
                if (output != null) {
                    output.close();
                }
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException ignored) {
			}
        } catch (IOException e) {
            // Any I/O failure, including one while writing the OK line, gets a best-effort ERR
            // line carrying the exception text, after which the connection is closed.
            if (logger.isLoggable(JeusMessage_NodeManager._154_LEVEL)) {
				logger.log(JeusMessage_NodeManager._154_LEVEL, JeusMessage_NodeManager._154, e);
            }
            try {
                output.write("_NM973630NM_");
                output.write("ERR " + e.toString() + "\r\n");
                output.flush();		
            } catch (IOException ignored) {
			}
            try {
                if (output != null) {
                    output.close();
                }
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException ignored) {
			}
        } catch (Exception e) {
            // Parsing errors such as a missing token, a bad number or an unknown command end here
            // and are answered with an ERR line containing the exception text.
            if (logger.isLoggable(JeusMessage_NodeManager._154_LEVEL)) {
				logger.log(JeusMessage_NodeManager._154_LEVEL, JeusMessage_NodeManager._154, e);
            }
            try {
                output.write("_NM973630NM_");
                output.write("ERR " + e.toString() + "\r\n");
                output.flush();		
            } catch (IOException ioe) {
	            // The reply could not be written, so the only trace left is this log entry.
	            if (logger.isLoggable(JeusMessage_NodeManager._154_LEVEL)) {
	                logger.log(JeusMessage_NodeManager._154_LEVEL, JeusMessage_NodeManager._154, ioe);
    	        }
			}
        }        
    }
}
