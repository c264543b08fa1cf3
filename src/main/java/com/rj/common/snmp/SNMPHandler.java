package com.rj.common.snmp;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Logger;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.AbstractVariable;
import org.snmp4j.smi.AssignableFromString;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * SNMP v1/v2c client of one device: GET of one oid, GETNEXT walk of a subtree, and a search
 * for a community the device answers. Rows are [oid, value, key], key being the part of the
 * answered oid after the requested one.
 */
public class SNMPHandler {

    // the device
    public String host;
    public Integer port;

    // the community used by every request
    public String community;

    // 1 = SNMPv1, 2 = SNMPv2c
    public Integer version;

    Integer timeoutMs;
    Integer retries;
    Integer maxPduSize;
    Logger logger;

    // the snmp abstraction
    Snmp snmp;

    public SNMPHandler(String host, Integer port, String community, Integer version,
            Integer timeoutMs, Integer retries, Integer maxPduSize, Logger logger) {
        this.host = host;
        this.port = port == null ? 161 : port;
        this.community = community;
        this.version = version;
        this.timeoutMs = timeoutMs;
        this.retries = retries;
        this.maxPduSize = maxPduSize;
        this.logger = logger;
    }

    /**
     * Opens the udp socket the requests are sent from
     */
    public void open() {
        try {
            snmp = new Snmp(new DefaultUdpTransportMapping());
            snmp.listen();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Closes the udp socket that open() opened, and with it the listener thread. */
    public void close() {
        try {
            snmp.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * SNMP GET of one oid
     *
     * @return one row [oid, value, key], empty when the device gave no value
     */
    public ArrayList<ArrayList<String>> getValues(String oid, Boolean hex) {
        ArrayList<ArrayList<String>> rows = new ArrayList<ArrayList<String>>();
        VariableBinding binding = request(PDU.GET, new OID(oid));
        if (binding != null) {
            rows.add(toRow(new OID(oid), binding, hex));
        }
        return rows;
    }

    /**
     * Walks the subtree under oid with GETNEXT requests
     *
     * @return one row [oid, value, key] per oid of the subtree
     */
    public ArrayList<ArrayList<String>> walk(String oid, Boolean hex) {
        ArrayList<ArrayList<String>> rows = new ArrayList<ArrayList<String>>();
        OID root = new OID(oid);
        VariableBinding binding = request(PDU.GETNEXT, root);
        while (binding != null && binding.getOid().startsWith(root)) {
            rows.add(toRow(root, binding, hex));
            binding = request(PDU.GETNEXT, binding.getOid());
        }
        return rows;
    }

    /**
     * Tries the communities in turn until the device answers one
     *
     * @return true with community set to the one answered
     */
    public Boolean tryCommunities(ArrayList<String> communities) {
        for (String candidate : communities) {
            community = candidate;
            if (getValues("1.3.6.1.2.1.1.1.0", false).size() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the value of an snmp4j syntax name (as written in walk files) from its text
     */
    public static Variable toVariable(String type, String text) {
        Variable variable = AbstractVariable.createFromSyntax(AbstractVariable.getSyntaxFromString(type));
        if (variable instanceof AssignableFromString) {
            ((AssignableFromString) variable).setValue(text);
        }
        return variable;
    }

    // sends one request, returns the first binding of the answer or null
    VariableBinding request(int type, OID oid) {
        CommunityTarget<UdpAddress> target = new CommunityTarget<UdpAddress>(
                new UdpAddress(host + "/" + port), new OctetString(community));
        target.setVersion(version == 2 ? SnmpConstants.version2c : SnmpConstants.version1);
        target.setTimeout(timeoutMs);
        target.setRetries(retries);
        target.setMaxSizeRequestPDU(maxPduSize);
        PDU pdu = new PDU();
        pdu.setType(type);
        pdu.add(new VariableBinding(oid));
        try {
            ResponseEvent<UdpAddress> event = snmp.send(pdu, target);
            PDU response = event.getResponse();
            if (response == null || response.getErrorStatus() != PDU.noError || response.size() == 0
                    || response.get(0).isException()) {
                logger.info("SNMP:no value for " + oid + " from " + host + ":" + port);
                return null;
            }
            return response.get(0);
        } catch (IOException e) {
            logger.warning("SNMP:" + host + ":" + port + " " + e.getMessage());
            return null;
        }
    }

    // the row [oid, value, key] of an answer to a request under root
    ArrayList<String> toRow(OID root, VariableBinding binding, Boolean hex) {
        Variable variable = binding.getVariable();
        String value = variable instanceof OctetString && !hex
                ? new String(((OctetString) variable).getValue()) : variable.toString();
        int[] key = Arrays.copyOfRange(binding.getOid().getValue(), root.size(), binding.getOid().size());
        return new ArrayList<String>(Arrays.asList(binding.getOid().toString(), value, new OID(key).toString()));
    }
}
