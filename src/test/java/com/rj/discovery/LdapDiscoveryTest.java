/*
 * Runs the LDAP field item against an UnboundID in-memory directory listening on loopback. The
 * directory holds three person entries, two under ou=people and one under ou=printers. The item
 * binds as the admin user and searches ou=people for people. The test checks that one line comes
 * back for each matching entry, and that the escaped filter reads back unchanged from the saved
 * XML.
 */
package com.rj.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rj.common.xmlparser.Document;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;
import java.util.Arrays;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The LDAP field item run as the engine runs it, against an UnboundID in-memory directory on 127.0.0.1. */
class LdapDiscoveryTest {

    @Test
    void returnsOneLinePerEntryUnderTheBaseForTheFilter(@TempDir Path root) throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=local,dc=test");
        // These are the credentials the field item binds with.
        config.addAdditionalBindCredentials("cn=admin,dc=local,dc=test", "secret");
        // Port 0 lets the system choose a port, which getListenPort reports later.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
        InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
        directory.add("dn: dc=local,dc=test", "objectClass: domain", "dc: local");
        directory.add("dn: ou=people,dc=local,dc=test", "objectClass: organizationalUnit", "ou: people");
        directory.add("dn: ou=printers,dc=local,dc=test", "objectClass: organizationalUnit", "ou: printers");
        directory.add("dn: cn=alice,ou=people,dc=local,dc=test", "objectClass: person", "cn: alice", "sn: Smith");
        directory.add("dn: cn=bob,ou=people,dc=local,dc=test", "objectClass: person", "cn: bob", "sn: Jones");
        // carol is a person, but she sits under ou=printers, outside the search base, so she must
        // not be returned.
        directory.add("dn: cn=carol,ou=printers,dc=local,dc=test", "objectClass: person", "cn: carol", "sn: Brown");
        directory.startListening();
        try {
            // In XML the filter's & is written as &amp;.
            LineDiscovery item = LineItems.run(root, "<FieldItem><strMethod>LDAP</strMethod><strTableField>strPeople"
                    + "</strTableField><strFieldType>String</strFieldType><strUser>cn=admin,dc=local,dc=test</strUser>"
                    + "<strPassword>secret</strPassword><strCommand>(&amp;(objectClass=person)(cn=*))</strCommand>"
                    + "<strSource>ou=people,dc=local,dc=test</strSource><strURL>ldap://127.0.0.1:"
                    + directory.getListenPort() + "</strURL></FieldItem>");

            // Each entry becomes one line, and the lines are sorted because the order of results
            // is not fixed.
            String[] lines = item.fieldItems.get(0).value.split("\n");
            Arrays.sort(lines);
            assertEquals(2, lines.length);
            assertTrue(lines[0].startsWith("cn=alice ") && lines[0].contains("sn: Smith"), lines[0]);
            assertTrue(lines[1].startsWith("cn=bob ") && lines[1].contains("sn: Jones"), lines[1]);
            // the filter is saved as it reads again
            assertEquals("(&(objectClass=person)(cn=*))",
                    new Document("<FieldItem>" + item.fieldItems.get(0).toXml() + "</FieldItem>").getValue("strCommand"));
        } finally {
            // shutDown(true) also closes open connections. It runs in finally so the listener
            // stops even when an assertion fails.
            directory.shutDown(true);
        }
    }
}
