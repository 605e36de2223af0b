/*
 * Models a security subject: a domain name, a main principal, a principal set, public and private
 * credentials, credential factories that produce credentials on demand, and optional raw password
 * strings. The static makeSubject factories build a subject from a user name and password, store a
 * Password credential and sometimes register its factory. add and remove merge another subject's
 * contents into this one, or subtract them, while holding this object's lock. serialize writes a
 * compact field-by-field form (type 3) when there are no public credentials and a Java-serialized
 * form (type 4) otherwise; deserialize reads those two plus types 1 and 2. toJAASSubject embeds
 * the serialized bytes in a principal so that fromJAASSubject can rebuild the subject from them.
 */
package jeus.security.base;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import jeus.security.resource.DefaultPasswordFactory;
import jeus.security.resource.ExpiryTime;
import jeus.security.resource.Lock;
import jeus.security.resource.Password;
import jeus.security.resource.PrincipalImpl;
import jeus.security.resource.SystemPassword;
import jeus.security.spi.SecurityInstaller;
import jeus.security.util.LoggerUtil;
import jeus.security.util.NetworkUtil;
import jeus.util.Serializer;
import jeus.util.logging.message.ErrorMsgManager;
import jeus.util.message.JeusMessageBundles;
import jeus.util.message.JeusMessage_Security;
import jeus.util.message.JeusMessage_Security_Exception;
import jeus.util.message.JeusMessage_Security_NoLevel;
import jeus.util.security.SecurityConstants;
import jeus.util.security.encrypt.EncryptionUtil;

/**
 * Represents an Entity (a Person,a Machine) to which credentials (such as a
 * password) can be tied.
 */
public class Subject implements java.io.Serializable {

    static final long serialVersionUID = 8477832514007533428L;

    /**
     * Comparator which sorts Subjects based on their name
     */
    public static SubjectNameComparator SUBJECT_NAME_COMPARATOR = new SubjectNameComparator();

    /**
     * Description of this subject
     */
    private String description = "No description" ;

    /**
     * Domain this subject is created under
     */
    private String domainName;

    /**
     * The main principal this subject represents
     */
    private Principal mainPrincipal;

    /**
     * Principals of this subject
     */
    private Set<Principal> principals = new CopyOnWriteArraySet<>();

    /**
     * Public credentials. When this set is not empty, serialize switches to the Java-serialized
     * type 4 form. refresh clears the set and refills it from the factories that report public
     * credentials.
     */
    private Set<Object> publicCredentials = new CopyOnWriteArraySet<>();

    /**
     * Private credentials. This is where the password getters look for Password objects. refresh
     * clears the set and refills it from the factories that report private credentials.
     */
    private Set<Object> privateCredentials = new CopyOnWriteArraySet<>();

    /**
     * Factories that produce credentials when asked. getCredentials, refresh, getPasswordObject
     * and getOriginPassword call them each time, so a factory's result is never cached here.
     */
    private Set<CredentialFactory> credentialFactories = new CopyOnWriteArraySet<>();

    /**
     * Trace where the subject of this object was obtained
     */
    private String trace;

    /**
     * Written as the last field of the type 3 form. deserialize restores it only when bytes
     * remain, and also passes it into the rebuilt Password.
     */
    private boolean userInputPassword = false;

    /**
     * Password strings, optionally prefixed with "{algorithm}", that can be
     * turned into Password private credentials.
     */
    private Set<String> passwordInfos = null;

    /**
     * Passes a null principal, so the domain goes through the lookup chain below and the principal
     * set starts empty with no main principal.
     */
    public Subject(String domainName) {
        this(domainName, (Principal)null);
    }

    public Subject(Principal principal) {
        this((String)null, principal);
    }

    /**
     * A null domain name is resolved in order: the current Domain, then the installer
     * environment's default, then DEFAULT_APPLICATION_DOMAIN_NAME. An exception at any step falls
     * through to the next. A non-null principal becomes both the main principal and the first
     * member of the set.
     */
    public Subject(String domainName, Principal principal) {
        if (domainName != null) {
            this.domainName = domainName;
        } else {
            try {
                this.domainName = Domain.getCurrentDomain().getName();
            } catch (Exception e) {
                try {
                    this.domainName = SecurityInstaller.getEnvironment().defaultDomainName;
                } catch (Exception e1) {
                    // Don't set the domain name to null (we can set it at a later time)
                    // (can happen if we are calling this method before the main
					// service initializes)
    				// set the domainName to DEFAULT_APPLICATION_DOMAIN_NAME
    				this.domainName = Domain.DEFAULT_APPLICATION_DOMAIN_NAME;
                }
            }
        }

        if (principal != null) {
            mainPrincipal = principal;
            principals.add(principal);
        }
    }

    /**
     * Resolves the domain the same way as the two-argument constructor. When isUser is false, the
     * principal joins the set but mainPrincipal stays null, so hashCode, serialize and the name
     * comparator see no main principal.
     */
    public Subject(String domainName, Principal principal, boolean isUser) {
        if (domainName != null) {
            this.domainName = domainName;
        } else {
            try {
                this.domainName = Domain.getCurrentDomain().getName();
            } catch (Exception e) {
                try {
                    this.domainName = SecurityInstaller.getEnvironment().defaultDomainName;
                } catch (Exception e1) {
                    // Don't set the domain name to null (we can set it at a later time)
                    // (can happen if we are calling this method before the main
                    // service initializes)
                    // set the domainName to DEFAULT_APPLICATION_DOMAIN_NAME
                    this.domainName = Domain.DEFAULT_APPLICATION_DOMAIN_NAME;
                }
            }
        }

        if (principal != null) {
            if (isUser) {
                mainPrincipal = principal;
            }
            principals.add(principal);
        }
    }

    /**
     * Each set is copied into a fresh CopyOnWriteArraySet, so later adds and removes on either
     * subject do not reach the other; the elements themselves are shared. The login trace and the
     * userInputPassword flag are not copied and keep their field defaults.
     */
    public Subject(Subject subject) {
        this.description = subject.getDescription();
        this.domainName = subject.getDomainName();
        this.mainPrincipal = subject.getPrincipal();
        this.principals = getClonedSet(subject.getPrincipals());
        this.publicCredentials = getClonedSet(subject.getPublicCredentials());
        this.privateCredentials = getClonedSet(subject.getPrivateCredentials());
        this.credentialFactories = getClonedSet(subject.getCredentialFactories());
        if (subject.getPasswordInfos() != null) {
            this.passwordInfos = getClonedSet(subject.getPasswordInfos());
        }
    }

    /**
     * Gets the main principal associated with this subject
     *
     * @return The main principal
     */
    public Principal getPrincipal() {
        return mainPrincipal;
    }

    /**
     * Returns the live set, so a caller's changes alter this subject directly. add, remove and
     * fromJAASSubject rely on this.
     */
    public Set<Principal> getPrincipals() {
        return principals;
    }

    /**
     * Builds a new set of the principals whose runtime class is not exactly c. Instances of
     * subclasses of c are kept. equals uses this to leave SerializedSubjectPrincipal instances out
     * of the comparison. A null c throws NullPointerException with a bundled message.
     */
    public Set getPrincipals(Class c) {
        if (c == null) {
            throw new java.lang.NullPointerException(ErrorMsgManager.getErrorStringMessage(JeusMessage_Security_Exception._15));
        }
        HashSet<Principal> principalSet = new HashSet<>();
        for (Principal next : principals) {
            if (next.getClass().equals(c)) {
            } else {
                principalSet.add(next);
            }
        }
        return principalSet;
    }

    /**
     * Returns a new HashSet holding the private credentials, the public credentials and one
     * credential from each factory. A factory that throws CredentialFactoryException adds nothing.
     * Equal objects from different sources collapse into a single entry.
     */
    public Set getCredentials() {
        Set result = new HashSet();
        result.addAll(getPrivateCredentials());
        if (getPublicCredentials().size() > 0) {
            result.addAll(getPublicCredentials());
        }
        if (credentialFactories.size() > 0) {
            for (CredentialFactory cf : credentialFactories) {
                try {
                    result.add(cf.getCredential());
                } catch (CredentialFactoryException e) {
                    // skip
                }
            }
        }
        return result;
    }

    /**
     * Filters the full result of getCredentials by assignability, so each call queries every
     * factory again.
     */
    public Set<Object> getCredentials(Class type) {
        Set<Object> result = new HashSet();
        for (Object cred : getCredentials()) {
            if (type.isAssignableFrom(cred.getClass())) {
                result.add(cred);
            }
        }
        return result;
    }

    /**
     * Returns the plain password String of the subject object. The first password
     * Object in the privateCredentials which has the non SHA algorithm will be
     * returned. If there is no such Password object, the plain password of the
     * system password Object will be returned.
     */
    public String getPlainPassword() {
        // Goes through the Password private credentials. A password with algorithm SHA (ignoring
        // case) is skipped. The first non-system password with a non-null plain text is returned
        // at once. A SystemPassword's plain text is only remembered, and the last one seen is the
        // fallback. HashSet order is unspecified, so "first" is arbitrary when there are several.
        // Example: if the only entries are a SystemPassword with plain text and an SHA password,
        // the system text is returned. If the only entry is an SHA password, "no_pass" is
        // returned.
        Set passwdSet = getPrivateCredentials(Password.class);
        String plain = null;
        String sysPasswd = null;
        for (Iterator iter = passwdSet.iterator(); iter.hasNext(); ) {
            Password password = (Password)iter.next();
            plain = null;
            if (password.getAlgorithm() == null) {
                plain = password.getPlainPassword();
            } else {
                if (!(password.getAlgorithm().equalsIgnoreCase("SHA"))) {
                    plain = password.getPlainPassword();
                } else {
                    plain = null; // do nothing, if algorithm is "SHA"
                }
            }
            if (plain != null) {
                if ((Object) password instanceof SystemPassword) {
                    sysPasswd = plain;
                } else {
                    return plain;
                }
            }
        }

        // if failed, return system password
        if (sysPasswd != null) {
            return sysPasswd;
        } else {
            return "no_pass";
        }
    }

    /**
     * Returns the algorithm String of the subject object. The first password
     * Object in the privateCredentials will be used. The algorithm information is
     * threading with its password.
     */
    public String getAlgorithm() {

        // Returns the algorithm of whichever Password the unordered filtered set yields first. The
        // result is null when there is no Password, and also when that password has no algorithm.
        for (Iterator iter = getPrivateCredentials(Password.class).iterator(); iter.hasNext(); ) {
            Password password = (Password)iter.next();
            return password.getAlgorithm();
        }

        return null;
    }

    /**
     * Returns the password String of the subject object. The first password
     * Object in the privateCredentials will be used.
     */
    public String getPassword() {

        // Same selection as getAlgorithm. With no Password credential, the literal "no_pass" is
        // returned instead of null.
        for (Iterator iter = getPrivateCredentials(Password.class).iterator(); iter.hasNext(); ) {
            Password password = (Password)iter.next();
            return password.getPassword();
        }

        return "no_pass";
    }

    /**
     * Looks in the private credentials first. If none is found, only the first factory is
     * consulted and its credential is cast to Password. If that factory throws, a "no_pass"
     * Password is returned without trying further factories. serialize depends on this method
     * always giving back a Password object.
     */
    public Password getPasswordObject() {

        for (Iterator iter = getPrivateCredentials(Password.class).iterator(); iter.hasNext(); ) {
            return (Password)iter.next();
        }

        // If did not find the Password type of object in the private credential,
        // may have only the CredentialFactory Object.

        for (Iterator credFactories = credentialFactories.iterator(); credFactories.hasNext(); ) {
            CredentialFactory factory = (CredentialFactory)credFactories.next();

            try {
                return (Password)factory.getCredential();
            } catch (CredentialFactoryException e) {
                return new Password("no_pass");
            }
        }

        // If can't find a password using the above scheme return a
        // password with no information
        return new Password("no_pass");
    }

    /**
     * Reads only the first factory. It returns "{" + algorithm + "}" + password when an algorithm
     * is set, for example "{ALG}secret", and the bare password otherwise. A factory exception
     * propagates to the caller. With no factories, the result is "no_pass".
     */
    public String getOriginPassword() throws CredentialFactoryException {
        for (Iterator credFactories = credentialFactories.iterator(); credFactories.hasNext(); ) {
            CredentialFactory factory = (CredentialFactory)credFactories.next();

            Password password = (Password)factory.getCredential();

            String algorithm = password.getAlgorithm();
            if (algorithm != null) {
                return "{" + algorithm + "}" + password.getPassword();
            } else {
                return password.getPassword();
            }
        }
        return "no_pass";
    }

    /**
     * Copies into a new CopyOnWriteArraySet. The copy constructor uses this so the copied sets
     * keep the same concurrent-iteration behaviour as the originals.
     */
    private static CopyOnWriteArraySet getClonedSet(Set set) {
        CopyOnWriteArraySet newSet = new CopyOnWriteArraySet();
        newSet.addAll(set);
        return newSet;
    }

    /**
     * A null argument, or this subject itself, changes nothing. The main principal is replaced
     * only when the other subject has one. The description is taken only when it differs from the
     * default literal "No description". Every set is unioned, and passwordInfos is created on
     * first use.
     */
    public synchronized void add(Subject subjectToAdd) {
        if ((subjectToAdd == null) || (subjectToAdd == this)) {
            return;
        }

        if (subjectToAdd.getPrincipal() != null) {
            mainPrincipal = subjectToAdd.getPrincipal();
        }

        if (!(subjectToAdd.getDescription().equals("No description"))) {
            setDescription(subjectToAdd.getDescription());
        }
        if (subjectToAdd.getPrincipals().size() > 0) {
            getPrincipals().addAll(subjectToAdd.getPrincipals());
        }
        if (subjectToAdd.getPublicCredentials().size() > 0) {
            getPublicCredentials().addAll(subjectToAdd.getPublicCredentials());
        }
        if (subjectToAdd.getPrivateCredentials().size() > 0) {
            getPrivateCredentials().addAll(subjectToAdd.getPrivateCredentials());
        }
        if (subjectToAdd.getCredentialFactories().size() > 0) {
            getCredentialFactories().addAll(subjectToAdd.getCredentialFactories());
        }

        // add password information to the old passwordInfos
        Set<String> tempSet = subjectToAdd.getPasswordInfos();
        if (tempSet != null && tempSet.size() > 0) {
            if (passwordInfos == null) {
                passwordInfos = new CopyOnWriteArraySet();
            }
            passwordInfos.addAll(tempSet);
        }
    }

    /**
     * Removing the subject from itself empties every set, clears the main principal, resets the
     * description to a bundled message and drops passwordInfos. Otherwise the description is
     * always overwritten with the other subject's, and principals are removed only while more than
     * one exists. Example: principals {alice, admin} with main alice, minus a subject holding
     * {alice}, gives {admin}; alice is then re-added, giving {alice, admin}.
     */
    public synchronized void remove(Subject subjectToRemove) {
        if (subjectToRemove == null) {
            return;
        }
        if (subjectToRemove == this) {
            // remove the internal subject from itself removes ALL subjects.
            principals.clear();
            privateCredentials.clear();
            publicCredentials.clear();
            credentialFactories.clear();
            mainPrincipal = null;
			description = JeusMessageBundles.getMessage(JeusMessage_Security_NoLevel._5101);
            clearPasswordInfos();
        } else {
            // description of this subject is taken from the removed subject
            description = subjectToRemove.getDescription();

            // principals are only removed while there are multiple principals
            if (principals.size() > 1) {
                getPrincipals().removeAll(subjectToRemove.getPrincipals());
                // keep the main principal in the set
                if (mainPrincipal != null) {
                    principals.add(mainPrincipal);
                }

            }
            getPublicCredentials().removeAll(subjectToRemove.getPublicCredentials());
            getPrivateCredentials().removeAll(subjectToRemove.getPrivateCredentials());
            getCredentialFactories().removeAll(subjectToRemove.getCredentialFactories());

            // remove the corresponding password information from the old passwordInfos
            Set tempSet = subjectToRemove.getPasswordInfos();
            // Sets passwordInfos back to null once it is emptied, so isEmpty, which tests for
            // null, can report true again.
            if (tempSet != null && tempSet.size() > 0 && passwordInfos != null) {
                passwordInfos.removeAll(tempSet);
                if (passwordInfos.isEmpty()) {
                    passwordInfos = null;
                }
            }

        }
    }

    /**
     * A null description is ignored, so the previous text stays.
     */
    public void setDescription(String desc) {

        if (desc != null) {
            this.description = desc;
        }
    }

    /**
     * Gets textual description of this subject
     *
     * @return Description of this subject
     */
    public String getDescription() {
        return description;
    }

    public Set<Object> getPrivateCredentials() {
        return privateCredentials;
    }

    public Set<Object> getPublicCredentials() {
        return publicCredentials;
    }

    /**
     * The first principal added carries this subject's serialize() bytes, which fromJAASSubject
     * reads back to rebuild the subject. The principals and credentials are then copied in as
     * well. Factories are not copied. A serialization failure surfaces as SecurityException.
     */
    public javax.security.auth.Subject toJAASSubject() throws SecurityException {

        javax.security.auth.Subject sub = new javax.security.auth.Subject();

        Principal p = new SerializedSubjectPrincipal(serialize());
        sub.getPrincipals().add(p);
        sub.getPrincipals().addAll(getPrincipals());
        sub.getPrivateCredentials().addAll(getPrivateCredentials());
        sub.getPublicCredentials().addAll(getPublicCredentials());
        return sub;
    }


    /**
     * With security off, the anonymous singleton is returned without looking at the JAAS subject.
     * Otherwise a null domain name lets the constructor's lookup chain choose the domain.
     */
    public static Subject fromJAASSubject(javax.security.auth.Subject jaasSubject) throws ServiceException {

        // In case of security off, it always returns anonymous subject.
        if (SecurityInstaller.isSecurityOff()) {
            return AnonymousSubject.singleton;
        } else {
            return fromJAASSubject(jaasSubject, null);

        }
    }

    /**
     * Carries a serialized subject inside a JAAS principal. Equality and hashCode use the content
     * of the byte array, so two principals with identical bytes collapse into one set entry.
     */
    private static class SerializedSubjectPrincipal implements Principal, Serializable {
        static final long serialVersionUID = 180736027808938976L;

        private SerializedSubjectPrincipal(byte[] bytes) {
            this.bytes = bytes;
        }

        private byte[] getBytes() {
            return this.bytes;
        }

        private byte[] bytes;

        public String getName() {
            return "SerializedSubject";
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + Arrays.hashCode(bytes);
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            SerializedSubjectPrincipal other = (SerializedSubjectPrincipal)obj;
            if (!Arrays.equals(bytes, other.bytes)) {
                return false;
            }
            return true;
        }
    }

    /**
     * If a SerializedSubjectPrincipal is present, the first one's bytes are deserialized.
     * deserialize returns null for an unrecognised type byte, and then a fresh subject is built
     * whose main principal is whichever JAAS principal iterates first. All JAAS principals and
     * credentials are then merged in.
     */
    public static Subject fromJAASSubject(javax.security.auth.Subject jaasSubject, String domainName)
                                                                                                     throws ServiceException {
        // In case of security off, it always returns anonymous subject.
        if (SecurityInstaller.isSecurityOff()) {
            return AnonymousSubject.singleton;
        }
        Subject subject = null;
        Set serSubjects = jaasSubject.getPrincipals(SerializedSubjectPrincipal.class);
        if ((serSubjects != null) && (serSubjects.size() > 0)) {
            SerializedSubjectPrincipal ssp = (SerializedSubjectPrincipal)serSubjects.iterator().next();
            subject = Subject.deserialize(ssp.getBytes());
        }

        if (subject == null) {
            if (jaasSubject.getPrincipals().size() > 0) {
                subject = new Subject(domainName, (Principal) jaasSubject.getPrincipals().iterator().next());
            } else {
                subject = new Subject(domainName);
            }
        }
        subject.getPrincipals().addAll(jaasSubject.getPrincipals());
        // The serialized-subject principals were just copied in by addAll; removing them keeps the
        // byte carrier out of the rebuilt subject's own principals.
        subject.getPrincipals().removeAll(serSubjects);
        subject.getPrivateCredentials().addAll(jaasSubject.getPrivateCredentials());
        subject.getPublicCredentials().addAll(jaasSubject.getPublicCredentials());
        return subject;
    }

    /**
     * Copies through the copy constructor instead of Object.clone, so the sets are fresh copies
     * and the login trace is not carried over.
     */
    public Subject clone() {
        return new Subject(this);
    }

    /**
     * Empties this subject
     */
    public void clear() {
        // Removing the subject from itself takes the full-reset branch of remove, under the same
        // lock.
        remove(this);
    }

    /**
     * Compares this Subject with the specified Object.
     *
     * Two Subject objects are equal if they have the same domain, description,
     * principals (other than serialized subject principals), credential factories,
     * private and public credentials and main principal.
     *
     * @param o The object to compare against
     * @return Whether the given object is equal to this one
     */
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }

        if (o instanceof Subject) {
            Subject si = (Subject)o;

            // These sets leave out only principals whose class is exactly
            // SerializedSubjectPrincipal, so a subject produced by fromJAASSubject compares the
            // same whether or not such a principal is present.
            Set thisPrincipals = getPrincipals(SerializedSubjectPrincipal.class);
            Set otherPrincipals = si.getPrincipals(SerializedSubjectPrincipal.class);

            return getDomainName().equals(si.getDomainName()) && getDescription().equals(si.getDescription())
                   && thisPrincipals.equals(otherPrincipals) && getCredentialFactories().equals(si.getCredentialFactories())
                   && getPrivateCredentials().equals(si.getPrivateCredentials())
                   && getPublicCredentials().equals(si.getPublicCredentials())
                   && ((getPrincipal() != null && getPrincipal().equals(si.getPrincipal())) || (getPrincipal() == null
                                                                                                && si.getPrincipal() == null));
        } else {
            return false;
        }
    }

    /**
     * Gets the name of the domain associated with this subject
     *
     * @return Domain name
     */
    public String getDomainName() {
        return domainName;
    }

    /**
     * Sets domain name of this Subject object
     */
    public void setDomainName(String domainName) {
        if (domainName == null) {
            return;
        }
        this.domainName = domainName;
    }

    /**
     * Sums the hash of the domain name and the hash of the main principal. Both are also compared
     * in equals, so equal subjects produce equal hashes. The live credential sets are left out of
     * the hash.
     */
    public int hashCode() {
        if (getPrincipal() != null) {
            return (getDomainName().hashCode() + getPrincipal().hashCode());
        } else {
            return getDomainName().hashCode();
        }
    }

    public Set<CredentialFactory> getCredentialFactories() {
        return credentialFactories;
    }

    @Override
    public String toString() {
        // Prints description, domain, main principal, principals and public credentials. Private
        // credentials and factories are left out of the text.
        StringBuilder  builder = new StringBuilder();
        builder.append(JeusMessageBundles.getMessage(JeusMessage_Security_NoLevel._5102));
        builder.append(SecurityConstants.NEWLINE);
        builder.append(JeusMessageBundles.getMessage(JeusMessage_Security_NoLevel._5103));
        builder.append(getDescription());
        builder.append(SecurityConstants.NEWLINE);
        builder.append(JeusMessageBundles.getMessage(JeusMessage_Security_NoLevel._5104));
        builder.append(getDomainName());
        builder.append(SecurityConstants.NEWLINE);
        builder.append(JeusMessageBundles.getMessage(JeusMessage_Security_NoLevel._5105));
        builder.append(getPrincipal());
        builder.append(SecurityConstants.NEWLINE);
        builder.append(JeusMessageBundles.getMessage(JeusMessage_Security_NoLevel._5106));
        setToStringBuilder(getPrincipals(), builder);
        builder.append(SecurityConstants.NEWLINE);
        builder.append(JeusMessageBundles.getMessage(JeusMessage_Security_NoLevel._5107));
        setToStringBuilder(getPublicCredentials(), builder);
        builder.append(SecurityConstants.NEWLINE);
        return builder.toString();
    }

    /**
     * Appends every element followed by a comma, then deletes the last comma in the builder, but
     * only when the set had elements. Example: {a, b} gives "[a,b,", which becomes "[a,b]". An
     * empty set gives "[]" and leaves earlier commas untouched.
     */
    private void setToStringBuilder(Set set, StringBuilder builder) {
        builder.append("[");
        Object[] obj = set.toArray();
        for (Object anObj : obj) {
            builder.append(anObj).append(",");
        }
        int j = builder.toString().lastIndexOf(",");
        if (obj.length > 0) {
            if (j > 0) {
                builder.deleteCharAt(j);
            }
        }
        builder.append("]");
    }


    /**
     * Clears both credential sets before querying the factories, so each is rebuilt only from
     * factory output. If a factory throws, the exception propagates and the sets keep only what
     * was added before the failure.
     */
    public synchronized void refresh() throws Exception {
        Iterator credFactories = credentialFactories.iterator();

        privateCredentials.clear();
        publicCredentials.clear();
        while (credFactories.hasNext()) {
            CredentialFactory factory = (CredentialFactory)credFactories.next();
            if (factory.isPublicCredential()) {
                getPublicCredentials().add(factory.getCredential());
            } else {

                getPrivateCredentials().add(factory.getCredential());
            }
        }
    }

    /**
     * Turns each stored password string into a Password private credential. The strings themselves
     * stay in passwordInfos.
     */
    public synchronized void addPasswordToPrivateCredentials() {
        if (getPasswordInfos() == null) {
            return;
        }
        for (Object o : getPasswordInfos()) {
            String password = (String)o;
            String onlyPassword = password;
            String algorithm = null;
            // For "{ALG}secret", if checkAlgorithm accepts ALG the result is Password("ALG",
            // "secret"). If it rejects ALG, the algorithm is still ALG but the whole string is
            // kept as the password. With no closing brace, indexOf gives -1, so substring throws;
            // the exception is caught, the algorithm stays null and the whole string is used.
            if (password.startsWith("{")) {
                int endIdx = password.indexOf("}");
                try {
                    algorithm = password.substring(1, endIdx);
                    if (EncryptionUtil.checkAlgorithm(algorithm)) {
                        onlyPassword = password.substring(endIdx + 1);
                    }
                } catch (StringIndexOutOfBoundsException se) {
                    se.printStackTrace();
                }
            }
            getPrivateCredentials().add(new Password(algorithm, onlyPassword));
        }
    }

    /**
     * No password is stored and no factory is registered, so only the principal and domain are
     * set.
     */
    public static Subject makeSubject(String username) {
        return makeSubject(username, null, false);
    }

    public static Subject makeSubject(String username, String password) {
        return makeSubject(username, password, false);
    }

    public static Subject makeSubjectWithoutDecode(String username, String password) {
        return makeSubjectWithoutDecode(null, username, password);
    }

    /**
     * Asks DefaultPasswordFactory through its getCredential(true) overload and never registers the
     * factory itself. If the credential cannot be produced, the error is logged and the subject
     * comes back without a password.
     */
    public static Subject makeSubjectWithoutDecode(String domainName, String username, String password) {
        Subject sub = new Subject(domainName, new PrincipalImpl(username));

        if (password != null) {
            DefaultPasswordFactory fact = new DefaultPasswordFactory(password);

            try {
                sub.getPrivateCredentials().add(fact.getCredential(true));
            } catch (Exception e) {
                if (LoggerUtil.logger.isLoggable(JeusMessage_Security._9_LEVEL)) {
                    LoggerUtil.logger.log(JeusMessage_Security._9_LEVEL, JeusMessage_Security._9, e);
                }
            }
        }

        return sub;
    }

    /**
     * Creates a new AnonymousSubject on each call, unlike deserialize and fromJAASSubject, which
     * hand back the shared singleton.
     */
    public static Subject makeAnonymousSubject() {
        return (Subject) new AnonymousSubject();
    }

    public static Subject makeSubject(String domainName, String username, String password) {
        return makeSubject(domainName, username, password, false);
    }

    public static Subject makeSubject(String username, String password, boolean factory) {
        return makeSubject(null, username, password, factory);
    }

    public static Subject makeSubject(String domainName, String username, String password, boolean factory) {
        return makeSubject(domainName, username, password, null, factory);
    }

    /**
     * A null or empty seed gives a plain DefaultPasswordFactory. Any other seed gives an SHA
     * factory that uses the seed. If producing the credential fails, the failure is only logged.
     * When factory is true, the factory is registered either way, so getPasswordObject and
     * getOriginPassword can still reach it.
     */
    public static Subject makeSubject(String domainName, String username, String password, String seed, boolean factory) {
        Subject sub = new Subject(domainName, new PrincipalImpl(username));

        if (password != null) {
            CredentialFactory fact;

            if (seed == null || seed.length() == 0) {
                fact = new DefaultPasswordFactory(password);

            } else {
                fact = new DefaultPasswordFactory("SHA", password, seed);
            }

            try {
                sub.getPrivateCredentials().add(fact.getCredential());
            } catch (Exception e) {
                if (LoggerUtil.logger.isLoggable(JeusMessage_Security._9_LEVEL)) {
                    LoggerUtil.logger.log(JeusMessage_Security._9_LEVEL, JeusMessage_Security._9, e);
                }
            }

            if (factory) {
                sub.getCredentialFactories().add(fact);
            }
        }

        return sub;
    }

    // inserts the password string encoded with the given algorithm name
    public static Subject makeSubject(String domainName, String username, String password, String algorithm) {
        // When checkAlgorithm rejects the name, this falls back to makeSubject with factory=true
        // and the algorithm argument is not used. Otherwise the factory is always registered.
        if (!EncryptionUtil.checkAlgorithm(algorithm)) {
            return makeSubject(domainName, username, password, true);
        } else {
            Subject sub = new Subject(domainName, new PrincipalImpl(username));

            if (password != null) {
                CredentialFactory fact;

                fact = new DefaultPasswordFactory(algorithm, password);

                try {
                    sub.getPrivateCredentials().add(fact.getCredential());
                } catch (Exception e) {
                    if (LoggerUtil.logger.isLoggable(JeusMessage_Security._9_LEVEL)) {
                        LoggerUtil.logger.log(JeusMessage_Security._9_LEVEL, JeusMessage_Security._9, e);
                    }
                }

                sub.getCredentialFactories().add(fact);
            }
            return sub;
        }
    }

    /**
     * Serializes the Subject
     *
     * @return Byte array containing the serialized object
     * @throws SecurityException if the subject cannot be serialized
     */
    public byte[] serialize() throws SecurityException {
        // The type 3 layout, in order: the type byte; an int length and UTF-8 bytes for the
        // domain; the same for the main principal's name; one algorithm-type byte; an int length
        // and the password bytes; a system-password boolean; the seed length (0 when there is
        // none) and the seed bytes; the int key size (-1 without an algorithm); the
        // userInputPassword boolean. Only the main principal and one password are kept in this
        // form. Any Throwable is wrapped in SecurityException.
        try {
            ByteArrayOutputStream bytesOutput = new ByteArrayOutputStream(4096);
            DataOutputStream output = new DataOutputStream(bytesOutput);

            if (getPublicCredentials().isEmpty()) {
                // type 3: domain, principal and password written field by field
                output.write(3);

                String domain = getDomainName();
                String principal = getPrincipal().getName();
                Password passwordObj = getPasswordObject();
                String password = passwordObj.getPassword();

                String algorithm = passwordObj.getAlgorithm();
                int keySize = -1;

                // The algorithm string is split into a bare name and a key size. deserialize joins
                // them back as "name:size".
                if (algorithm != null && !algorithm.isEmpty()) {
                    EncryptionUtil.AlgorithmKeySizePair algorithmKeyPair = EncryptionUtil.getAlgorithmKeySizePair(algorithm);
                    algorithm = algorithmKeyPair.getAlgorithm();
                    keySize = algorithmKeyPair.getKeySize();
                }

                String seed = passwordObj.getSeedForHash();

                output.writeInt(domain.getBytes(StandardCharsets.UTF_8).length);
                output.write(domain.getBytes(StandardCharsets.UTF_8));

                output.writeInt(principal.getBytes(StandardCharsets.UTF_8).length);
                output.write(principal.getBytes(StandardCharsets.UTF_8));

                output.write(NetworkUtil.getAlgorithmType(algorithm));

                output.writeInt(password.getBytes(StandardCharsets.UTF_8).length);
                output.write(password.getBytes(StandardCharsets.UTF_8));

                // When this flag is true, deserialize calls SystemPassword.initialSystemPassword
                // instead of storing the written password bytes.
                if (SystemPassword.getSystemPassword().equals(password)) {
                    output.writeBoolean(true);
                } else {
                    output.writeBoolean(false);
                }

                if (seed != null) {
                    output.writeInt(seed.getBytes(StandardCharsets.UTF_8).length);
                    output.write(seed.getBytes(StandardCharsets.UTF_8));
                } else {
                    output.writeInt(0);
                }

                output.writeInt(keySize);

                output.writeBoolean(userInputPassword);
            } else {
                // type 4: the whole subject, Java-serialized
                output.writeByte((byte) 4);
                byte[] subjectSer = Serializer.serializeStatic(this);
                output.writeInt(subjectSer.length);
                output.write(subjectSer);
            }
            return bytesOutput.toByteArray();
        } catch (Throwable e) {
            throw new SecurityException(ErrorMsgManager.getErrorStringMessage(JeusMessage_Security_Exception._1), e);
        }
    }

    /**
     * Null or empty input gives the anonymous singleton. Type 1 gives the Domain's anonymous
     * subject. Type 2 reads a domain and then, if bytes remain, a nested serialized subject
     * wrapped in a CodeSubject; running out of bytes (EOF) falls back to Domain.getCodeSubject.
     * Type 4 is Java-deserialized. Any other type byte returns null. IOException becomes
     * ServiceException.
     */
    public static Subject deserialize(byte[] bytes) throws ServiceException {
        if (bytes == null || bytes.length == 0) {
            return AnonymousSubject.singleton;
        }
        int size;
        Object o = null;
        try {

            ByteArrayInputStream bytesInput = new ByteArrayInputStream(bytes);
            DataInputStream input = new DataInputStream(bytesInput);

            byte subjectType = input.readByte();

            if (subjectType == 1) {
                o = Domain.getAnonymousSubject();
            } else if (subjectType == 2) {
                size = input.readInt();
                byte[] domain = new byte[size];
                input.readFully(domain);

                try {
                    int realSubjectSize = input.readInt();
                    byte[] realSubject = new byte[realSubjectSize];
                    input.readFully(realSubject);
                    o = new CodeSubject(new String(domain, StandardCharsets.UTF_8), Subject.deserialize(realSubject));
                } catch (EOFException eof) {
                    o = Domain.getCodeSubject(new String(domain, StandardCharsets.UTF_8));
                }
            } else if (subjectType == 3) {

                size = input.readInt();
                byte[] domain = new byte[size];
                input.readFully(domain);

                size = input.readInt();
                byte[] username = new byte[size];
                input.readFully(username);
                byte algorithmType = input.readByte();
                size = input.readInt();
                byte[] password = new byte[size];
                input.readFully(password);
                boolean systemPasswordFlag = input.readBoolean();
                byte[] seedBytes = null;
                // The seed, key size and user-input flag are read only while bytes remain, so a
                // type 3 record that stops after the system flag still parses. A seed length of 0
                // leaves the seed null.
                if (input.available() > 0) {
                    size = input.readInt();
                    if (size > 0) {
                        seedBytes = new byte[size];
                        input.readFully(seedBytes);
                    }
                }

                String seed = seedBytes == null ? null : new String(seedBytes, StandardCharsets.UTF_8);
                int keySize = -1;
                if (input.available() >= 4) {
                    keySize = input.readInt();
                }

                o = new Subject(new String(domain, StandardCharsets.UTF_8), new PrincipalImpl(new String(username, StandardCharsets.UTF_8)));
                boolean isUserInputPassword = false;
                if (input.available() > 0) {
                    isUserInputPassword = input.readBoolean();
                    ((Subject)o).setUserInputPassword(isUserInputPassword);
                }
                // For a system password, the written password bytes and the algorithm are not
                // used.
                if (systemPasswordFlag) {
                    SystemPassword.initialSystemPassword((Subject)o);
                } else {
                    String algorithm = NetworkUtil.getAlgorithmType(algorithmType);
                    // The split algorithm is joined back together. For example, name N with key
                    // size 256 becomes "N:256". base64, SHA, and a key size of zero or less keep
                    // the bare name.
                    if (algorithm != null && keySize > 0 && !algorithm.equalsIgnoreCase("base64") &&
                        !algorithm.equalsIgnoreCase("SHA")) {
                        algorithm = algorithm + ":" + keySize;
                    }

                    ((Subject)o).getPrivateCredentials().add(
                            new Password(algorithm, new String(password, StandardCharsets.UTF_8), seed, isUserInputPassword));
                }
            } else if (subjectType == 4) {

                size = input.readInt();
                byte[] subject = new byte[size];
                input.readFully(subject);

                o = (Subject)Serializer.deserializeStatic(subject);
            }
            return (Subject)o;
        } catch (IOException e) {
            throw new ServiceException(ErrorMsgManager.getErrorStringMessage(JeusMessage_Security_Exception._16), e);
        }
    }

    /**
     * Holds only what setLoginTrace stored. It is not part of the type 3 form.
     */
    public String getLoginTrace() {
        return trace;
    }

    public void setMainPrincipal(Principal jeusPrincipal) {
        this.mainPrincipal = jeusPrincipal;
    }

    public boolean isUserInputPassword() {
        return userInputPassword;
    }

    public void setUserInputPassword(boolean userInputPassword) {
        this.userInputPassword = userInputPassword;
    }


    /**
     * Compares two Subjects based on their names
     */
    private static class SubjectNameComparator implements Comparator {
        /**
         * Orders subjects by the names of their main principals. Any exception, such as a subject
         * without a main principal or an argument that is not a Subject, makes the result -1.
         */
        public int compare(Object o1, Object o2) {
            try {
                Subject s1 = (Subject)o1;
                Subject s2 = (Subject)o2;
                return s1.getPrincipal().getName().compareTo(s2.getPrincipal().getName());
            } catch (Exception e) {
                return -1;
            }
        }
    }

    public void setLoginTrace(String trace) {
        this.trace = trace;
    }

    /**
     * Creates the set on first use, matching the null checks in add, remove and isEmpty.
     */
    public void addPasswordInfo(String password) {
        if (passwordInfos == null) {
            passwordInfos = new CopyOnWriteArraySet<String>();
        }
        passwordInfos.add(password);
    }


    public Set<String> getPasswordInfos() {
        return passwordInfos;
    }


    /**
     * Resets the set to null rather than leaving it empty, since isEmpty treats only null as
     * meaning no password info.
     */
    public void clearPasswordInfos() {
        if (passwordInfos != null) {
            passwordInfos.clear();
            passwordInfos = null;
        }
    }

    /**
     * Looks only at credentials, factories and password info. A subject that still has principals
     * can report empty.
     */
    public synchronized boolean isEmpty() {
        return (publicCredentials.isEmpty() && privateCredentials.isEmpty() && credentialFactories.isEmpty()
                && passwordInfos == null);
    }

    /**
     * The main principal is not touched, so it can remain set after being removed from the
     * principal set.
     */
    public synchronized void removePrincipal(Principal principal) {
        principals.remove(principal);
    }


    /**
     * Reads only the stored private credentials and never calls the factories, unlike
     * getCredentials(Class).
     */
    public Set<Object> getPrivateCredentials(Class type) {
        Set<Object> result = new HashSet();
        for (Object cred : this.getPrivateCredentials() ) {
            if (type.isAssignableFrom(cred.getClass())) {
                result.add(cred);
            }
        }
        return result;
    }

    public Set<Object> getPublicCredentials(Class type) {
        Set<Object> result = new HashSet();
        for (Object cred : this.getPublicCredentials() ) {
            if (type.isAssignableFrom(cred.getClass())) {
                result.add(cred);
            }
        }
        return result;
    }


    public Subject getRealSubject() {
        return this;
    }

    /**
     * Uses getCredentials, so a Lock produced by a factory also counts as locked.
     */
    public Boolean getLockState() {
        return getCredentials(Lock.class).size() > 0;
    }

    public Boolean getExpiryTimeState() {
        return getCredentials(ExpiryTime.class).size() > 0;
    }

    /**
     * Formats each ExpiryTime's value, taken as epoch milliseconds, in the default time zone. When
     * there are several, the last one in the unordered set wins. The result is null when there is
     * none.
     */
    public String getExpiryTime() {
        String result = null;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        for (Object o : this.getCredentials(ExpiryTime.class)) {
            ExpiryTime expiryTime = (ExpiryTime)o;
            result = simpleDateFormat.format(new Date(expiryTime.getExpiryTime()));
        }
        return result;
    }
}
