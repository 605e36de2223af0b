package jeus.config;

import java.io.File;
import java.io.Serializable;

import jeus.util.RuntimeContext;
import jeus.util.server.JeusEnvironment;

/**
 * Identity is the string form: the root file name plus, for accounts and policies only, the
 * security domain. equals and hashCode both come from toString, so changing its format changes
 * equality and hashing.
 */
public class ConfigurationType implements Serializable {
    static final long serialVersionUID = -4243631049657530737L;

    public static enum ROOT_TYPE {
        domain("domain.xml"),
        accounts("accounts.xml"),
        policies("policies.xml"),
        webXml("web.xml"),
        webCommonXml("webcommon.xml"),
        securityKey("security.key"),
        policy("policy"),
        jarscan("jarscan.properties"),
        nodes("nodes.xml");

        public String xmlName;
        private ROOT_TYPE(String xmlName) {
            this.xmlName = xmlName;
        }

        public boolean isSecurityType() {
            return this == accounts || this == policies;
        }

        public boolean isSecurityKeyType() {
            return this == securityKey;
        }

        public boolean isSecurityPolicyType() {
            return this == policy;
        }


        public boolean isServletType() {
            return this == webXml || this == webCommonXml;
        }

        public boolean isJarscanType() {
            return this == jarscan;
        }

        public boolean isNodesType() {
            return this == nodes;
        }
    }

    public static final ConfigurationType DOMAIN_TYPE = new ConfigurationType(ROOT_TYPE.domain);
    public static final ConfigurationType NODES_TYPE = new ConfigurationType(ROOT_TYPE.nodes);

    private ROOT_TYPE root_type;
    private String securityDomainName;

    public ConfigurationType(ROOT_TYPE root_type) {
        this(root_type, null);
    }

    public ConfigurationType(ROOT_TYPE root_type, String securityDomainName) {
        this.root_type = root_type;
        // Only accounts and policies keep a domain, defaulting to SYSTEM_DOMAIN when none is
        // given; for every other type the argument is dropped and the field stays null.
        if (root_type.isSecurityType()) {
            if (securityDomainName != null) {
                this.securityDomainName = securityDomainName;
            } else {
                this.securityDomainName = "SYSTEM_DOMAIN";
            }
        }
    }

    public boolean isDomainType() {
        return root_type == ROOT_TYPE.domain;
    }

    public boolean isAccountType() {
        return root_type == ROOT_TYPE.accounts;
    }

    public boolean isNodesType() {
        return root_type == ROOT_TYPE.nodes;
    }

    public ROOT_TYPE getRootType() {
        return root_type;
    }

    public String getSecurityDomain() {
        if (root_type.isSecurityType())
            return securityDomainName == null ? "SYSTEM_DOMAIN" : securityDomainName;
        return null;
    }

    public static File getConfigLockFile() {
        return new File(JeusEnvironment.getConfigDirPath() + File.separator + "config.lck");
    }

    /**
     * Unlike the no-argument form, this builds the lock path from domainsDirPath, giving
     * <domainsDirPath>/<domainName>/config/config.lck.
     */
    public static File getConfigLockFile(String domainName) {
        return new File(RuntimeContext.domainsDirPath + File.separator + domainName + File.separator + "config" + File.separator + "config.lck");
    }

    public String getXMLPath() {
        if (root_type == ROOT_TYPE.domain) {
            return root_type.xmlName;
        } else if (root_type.isSecurityType()) {
            // For example, accounts with no domain gives security/SYSTEM_DOMAIN/accounts.xml where
            // the separator is '/'.
            return "security" + File.separator + securityDomainName + File.separator + root_type.xmlName;
        } else if (root_type.isServletType()) {
            return "servlet" + File.separator + root_type.xmlName;
        } else if (root_type.isSecurityKeyType()) {
            return "security" + File.separator + root_type.xmlName;
        } else if (root_type.isSecurityPolicyType()) {
            return "security" + File.separator + root_type.xmlName;
        } else if (root_type == ROOT_TYPE.jarscan) {
            return root_type.xmlName;
        } else if (root_type.isNodesType()) {
            // The nodes file sits two directory levels above the base the other paths share, and
            // this path uses '/' whatever File.separator is.
            return "../../" + root_type.xmlName;
        }

        // Every current ROOT_TYPE has a branch above; a constant added without one yields null
        // here.
        return null;
    }

    public String toString() {
        if (root_type.isSecurityType()) {
            return root_type.xmlName + ":" + securityDomainName;
        }

        return root_type.xmlName;
    }

    /**
     * Since the default is applied at construction, an accounts type built with null equals one
     * built with SYSTEM_DOMAIN.
     */
    public boolean equals(Object configurationType) {
        return configurationType instanceof ConfigurationType && this.toString().equals(configurationType.toString());
    }

    public int hashCode() {
        return toString().hashCode();
    }
}
