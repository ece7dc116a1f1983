/*
 * Keeps this server's friends in a properties file in the data directory and hands out snapshots
 * of them. getFriendsConfig() reads the file fresh on each call and builds one friend for each key
 * ending in ".rootServices". addFriend and removeFriend load, change and rewrite the whole file.
 * All three hold one static lock, so within this JVM a rewrite never overlaps another read or
 * write. The stream overload of getFriendsConfig instead reads friends from RDF/XML without
 * touching the file. The instance methods filter and look up friends within one snapshot.
 */
package com.ibm.team.jfs.app.friendsconfig;

import com.ibm.team.jfs.app.http.util.HostUtil;
import com.ibm.team.repository.common.transport.UriUtil;
import com.ibm.team.repository.service.internal.property.RepositoryServiceProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;

/**
 * The friends of this server, kept in the file {@value #FRIENDS_FILE} of the data directory:
 * for each friend id, <code>id.title</code>, <code>id.rootServices</code>,
 * <code>id.oauthConsumerKey</code>, <code>id.oauthConsumerSecret</code> and
 * <code>id.oauthDomains</code> (URIs separated by spaces).
 */
public class FriendsConfig {

    public static final String FRIENDS_FILE = "friends.properties"; //$NON-NLS-1$

    /** The namespace of the properties of a friends.rdf file. */
    public static final String FRIENDS_NAMESPACE = "http://galbenia.net/xmlns/prod/jazz/jfs/1.0/friends#"; //$NON-NLS-1$

    /**
     * Guards every read and read-modify-write of the file; the lock is reentrant, so addFriend and
     * removeFriend can call getFriendsConfig while holding it.
     */
    private static final Object LOCK = new Object();

    private final List<IFriend> friends;

    private FriendsConfig(List<IFriend> friends) {
        // The snapshot is wrapped read-only; getFriends(boolean) copies it into a new list on each
        // call.
        this.friends = Collections.unmodifiableList(friends);
    }

    /**
     * @param includeInternal whether the friends that are fronting applications of this server
     *        are included
     */
    public List<IFriend> getFriends(boolean includeInternal) {
        List<IFriend> result = new ArrayList<IFriend>();
        for (IFriend friend : friends) {
            // When includeInternal is false, friends whose isInternal answers true are left out.
            if (includeInternal || !friend.isInternal()) {
                result.add(friend);
            }
        }
        return result;
    }

    /**
     * The friends as the file lists them now.
     */
    public static FriendsConfig getFriendsConfig() {
        synchronized (LOCK) {
            Properties properties = load();
            List<IFriend> friends = new ArrayList<IFriend>();
            // A friend exists only through its rootServices key; the other keys of an id without
            // one are ignored. The order follows stringPropertyNames, not the file.
            for (String name : properties.stringPropertyNames()) {
                if (name.endsWith(".rootServices")) { //$NON-NLS-1$
                    // For example, the key "abc.rootServices" gives the id "abc", whose other
                    // values are then read from "abc.title", "abc.oauthConsumerKey" and so on.
                    String id = name.substring(0, name.length() - ".rootServices".length()); //$NON-NLS-1$
                    // A missing or blank value gives an empty list; otherwise the value is split
                    // on runs of spaces, so "a  b" gives [a, b].
                    String domains = properties.getProperty(id + ".oauthDomains", "").trim(); //$NON-NLS-1$ //$NON-NLS-2$
                    // URI.create throws IllegalArgumentException on a malformed rootServices
                    // value, which fails the whole read.
                    friends.add(new Friend(id, properties.getProperty(id + ".title"), URI.create(properties.getProperty(name)), //$NON-NLS-1$
                            properties.getProperty(id + ".oauthConsumerKey"), properties.getProperty(id + ".oauthConsumerSecret"), //$NON-NLS-1$ //$NON-NLS-2$
                            domains.length() == 0 ? Collections.<String> emptyList() : Arrays.asList(domains.split(" +")))); //$NON-NLS-1$
                }
            }
            return new FriendsConfig(friends);
        }
    }

    /**
     * Adds a friend to the file, or replaces the one with the same root services.
     */
    public static IFriend addFriend(String title, URI rootServices, String consumerKey, String consumerSecret, List<String> oauthDomains) {
        synchronized (LOCK) {
            Properties properties = load();
            // A new random id is used unless the loop finds a friend with equal root services,
            // whose id is reused, so adding again overwrites that friend's keys instead of adding
            // a second entry.
            String id = UUID.randomUUID().toString();
            // Root services are compared with URI equality, so two differently spelled URIs count
            // as different friends.
            for (IFriend friend : getFriendsConfig().getFriends()) {
                if (friend.getRootServicesLocation().equals(rootServices)) {
                    id = friend.getId();
                }
            }
            // With no title given, the root services URI is stored as the title.
            properties.setProperty(id + ".title", title == null ? rootServices.toString() : title); //$NON-NLS-1$
            properties.setProperty(id + ".rootServices", rootServices.toString()); //$NON-NLS-1$
            // A null consumer key, secret or domain list makes setProperty or String.join throw
            // NullPointerException before the file is written.
            properties.setProperty(id + ".oauthConsumerKey", consumerKey); //$NON-NLS-1$
            properties.setProperty(id + ".oauthConsumerSecret", consumerSecret); //$NON-NLS-1$
            properties.setProperty(id + ".oauthDomains", String.join(" ", oauthDomains)); //$NON-NLS-1$ //$NON-NLS-2$
            // store rewrites the whole file from the properties loaded above plus these changes.
            store(properties);
            // The returned friend keeps the title as passed, null included, while the file holds
            // the fallback title.
            return new Friend(id, title, rootServices, consumerKey, consumerSecret, oauthDomains);
        }
    }

    /**
     * The friends an RDF/XML friends file (friends.rdf) lists: each resource with a
     * {@value #FRIENDS_NAMESPACE}rootServices, with its title, oauthConsumerKey and
     * oauthConsumerSecret in that namespace, in the order of the file.
     */
    public static FriendsConfig getFriendsConfig(InputStream in) {
        Model model = ModelFactory.createDefaultModel();
        // Jena reads the stream as RDF/XML, its default language, into an in-memory model.
        model.read(in, null);
        List<IFriend> friends = new ArrayList<IFriend>();
        // Matches every statement whose predicate is rootServices in the friends namespace, with
        // any subject and any object.
        List<Statement> statements = model.listStatements(null, model.createProperty(FRIENDS_NAMESPACE, "rootServices"), (RDFNode) null).toList(); //$NON-NLS-1$
        for (Statement statement : statements) {
            Resource friend = statement.getSubject();
            // A URI subject gives its URI as the id; a blank node gives the text of its Jena
            // anonymous id. The root services value may be either a resource or a literal, and
            // friends read this way have no OAuth domains.
            friends.add(new Friend(friend.isURIResource() ? friend.getURI() : friend.getId().toString(), literal(friend, "title"), //$NON-NLS-1$
                    URI.create(statement.getObject().isURIResource() ? statement.getResource().getURI() : statement.getString()),
                    literal(friend, "oauthConsumerKey"), literal(friend, "oauthConsumerSecret"), Collections.<String> emptyList())); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return new FriendsConfig(friends);
    }

    private static String literal(Resource resource, String name) {
        Statement statement = resource.getProperty(resource.getModel().createProperty(FRIENDS_NAMESPACE, name));
        // A missing property gives null.
        return statement == null ? null : statement.getString();
    }

    /**
     * Removes the friends of the title from the file.
     *
     * @return whether one was removed
     */
    public static boolean removeFriend(String title) {
        synchronized (LOCK) {
            Properties properties = load();
            boolean removed = false;
            for (IFriend friend : getFriendsConfig().getFriends()) {
                // Removes every friend with exactly this title, not only the first; a null title
                // matches no friend.
                if (friend.getTitle() != null && friend.getTitle().equals(title)) {
                    // All five keys of the id are removed, so none of that friend's entries remain
                    // in the file.
                    for (String name : new String[] { ".title", ".rootServices", ".oauthConsumerKey", ".oauthConsumerSecret", ".oauthDomains" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                        properties.remove(friend.getId() + name);
                    }
                    removed = true;
                }
            }
            // The file is rewritten even when nothing was removed.
            store(properties);
            return removed;
        }
    }

    private static void store(Properties properties) {
        try (OutputStream out = new FileOutputStream(file())) {
            // Properties.store writes every key with escaping; the null comment means only its own
            // timestamp comment line precedes them.
            properties.store(out, null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public List<IFriend> getFriends() {
        return friends;
    }

    /**
     * The friend of the id, or null.
     */
    public IFriend getFriendById(String id) {
        for (IFriend friend : friends) {
            if (friend.getId().equals(id)) {
                return friend;
            }
        }
        return null;
    }

    /**
     * The friend one of whose OAuth domains the URI lies in (same scheme, host and port, and a
     * path under the domain's), or null.
     */
    public IFriend getFriendMatchForOauthDomain(String uri) {
        if (uri == null) {
            return null;
        }
        // URI.create throws IllegalArgumentException on a malformed target or domain URI.
        URI target = URI.create(uri);
        for (IFriend friend : friends) {
            for (String domain : friend.getOauthDomainURIs()) {
                URI domainUri = URI.create(domain);
                // Friends and their domains are tried in list order and the first match wins. For
                // example, a domain with path /jts matches a target of the same scheme, host and
                // port with path /jts/users.
                if (HostUtil.authorityEquivalent(target, domainUri) && UriUtil.startsWithPath(target, domainUri)) {
                    return friend;
                }
            }
        }
        return null;
    }

    private static File file() {
        return new File(RepositoryServiceProperties.getDataDirectory(), FRIENDS_FILE);
    }

    private static Properties load() {
        Properties properties = new Properties();
        // A missing file gives empty properties: no friends are listed, and the first addFriend
        // creates the file.
        if (file().isFile()) {
            try (InputStream in = new FileInputStream(file())) {
                properties.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return properties;
    }

    /**
     * Holds one friend's values; the fields are final and only read after construction.
     */
    private static final class Friend implements IFriend {
        private final String id;
        private final String title;
        private final URI rootServices;
        private final String consumerKey;
        private final String consumerSecret;
        /**
         * The list is held as passed, without a copy.
         */
        private final List<String> oauthDomains;

        Friend(String id, String title, URI rootServices, String consumerKey, String consumerSecret, List<String> oauthDomains) {
            this.id = id;
            this.title = title;
            this.rootServices = rootServices;
            this.consumerKey = consumerKey;
            this.consumerSecret = consumerSecret;
            this.oauthDomains = oauthDomains;
        }

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public URI getRootServicesLocation() {
            return rootServices;
        }

        public String getOauthConsumerKey() {
            return consumerKey;
        }

        public String getOauthConsumerSecret() {
            return consumerSecret;
        }

        public List<String> getOauthDomainURIs() {
            return oauthDomains;
        }
    }
}
