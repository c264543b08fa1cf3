/*
 * Runs an SNMP agent that answers GET and GETNEXT requests from snmpwalk-style dump files, with
 * one data set per vlan number. main turns the command line into a map from vlan to files. start()
 * parses every file into per-vlan type and value maps, merges the per-file OID lists into one
 * ordered list per vlan with mergeSorted, indexes each OID's position, and then listens on UDP.
 * processPdu picks the vlan from the community string and reads those maps, and findNextIndex
 * supplies each GETNEXT successor. The maps are filled before listen() and only read after it.
 */
package com.rj.common.snmp;

import com.brirevex.HostExpander;
import com.brirevex.StringUtils;
import com.rj.common.io.FileUtil;

import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.CommunityTarget;
import org.snmp4j.MessageException;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.StateReference;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class SNMPAgent implements CommandResponder {

    // the port to listen on
    Integer port;

    // the string representing the community
    String community;

    // a hashmap - vlan->snmpwalk file
    HashMap<Integer, HashMap<String, Integer>> vlanFiles;

    // the channel
    DatagramChannel channel = null;

    // a hashmap which contains vlan:oid
    HashMap<Integer, HashMap<String, String>> types = new HashMap<Integer, HashMap<String, String>>();
    /**
     * Per vlan, the value text after '=' for each OID; a repeated OID keeps the last value read.
     */
    HashMap<Integer, HashMap<String, String>> values = new HashMap<Integer, HashMap<String, String>>();
    /**
     * Per vlan, each OID's position in sortedOids, so findNextIndex can step from an exact match
     * to the next entry without scanning.
     */
    HashMap<Integer, HashMap<String, Integer>> indexes = new HashMap<Integer, HashMap<String, Integer>>();

    // the list of oids in sorted order
    HashMap<Integer, ArrayList<String>> sortedOids = new HashMap<Integer, ArrayList<String>>();

    // the groups of sorted and unsorted OIDs used while parsing the SNMP dump file
    HashMap<Integer, ArrayList<ArrayList<String>>> oidGroups = new HashMap<Integer, ArrayList<ArrayList<String>>>();

    // the address of the client
    String peerAddress;

    // the community target
    CommunityTarget communityTarget;

    // the transport
    DefaultUdpTransportMapping transport;

    // the snmp abstraction
    Snmp snmp;

    // the udp transport
    DefaultUdpTransportMapping udpTransport;

    /**
     * Only stores the settings; nothing is read or opened until start(). start() reads only the
     * keys of the inner map, which are file paths.
     */
    public SNMPAgent(Integer port, String community,
            HashMap<Integer, HashMap<String, Integer>> vlanFiles) {
        this.port = port;
        this.community = community;
        this.vlanFiles = vlanFiles;
    }

    /**
     * Starts the agent: reads the snmpwalk files, builds the sorted oid index
     * and listens on the udp port
     */
    public void start() {
        try {
            udpTransport = new DefaultUdpTransportMapping(new UdpAddress(
                    port.intValue()));
            snmp = new Snmp(udpTransport);
            // Registers this object so snmp4j hands each incoming request to processPdu.
            snmp.addCommandResponder(this);

            // read the file(s) with the snmp data
            for (Integer vlan : vlanFiles.keySet()) {
                for (String file : vlanFiles.get(vlan).keySet()) {
                    String[] lines = FileUtil.readLines(file);
                    // read the data from the file
                    Integer i = 0;
                    for (String line : lines) {
                        String[] values = StringUtils.split(line, ":", 3);

                        if (values.length == 3 && values[0].length() > 0
                                && HostExpander.isIPv4Address(values[0].split("/")[0])
                                && values[1].length() > 0 && values[2].length() > 0
                                && values[0].substring(0, 1).compareTo("#") != 0) {
                            String dataType = values[1];
                            String[] oidValues = StringUtils.split(values[2], "=", 2);
                            String oid = oidValues[0];
                            String data = "";
                            if (oidValues.length == 2) {
                                data = oidValues[1];
                            }
                            if (!types.containsKey(vlan)) {
                                types.put(vlan, new HashMap<String, String>());
                            }
                            types.get(vlan).put(oid, dataType);
                            if (!this.values.containsKey(vlan)) {
                                this.values.put(vlan, new HashMap<String, String>());
                            }
                            this.values.get(vlan).put(oid, data);

                            // initialize the array list of oids per vlan
                            if (!oidGroups.containsKey(vlan)) {
                                oidGroups
                                        .put(vlan, new ArrayList<ArrayList<String>>());
                            }
                            // The first accepted line of a file opens a new group, and later lines
                            // append to that last group, in file order.
                            if (i == 0) {
                                oidGroups.get(vlan).add(new ArrayList<String>());
                            }
                            oidGroups.get(vlan).get(oidGroups.get(vlan).size() - 1)
                                    .add(oid);
                            i++;
                        }

                    }
                }
            }
            
            // we have got all our oids in separate groups, lets merge them
            for (Integer vlan : oidGroups.keySet()) {
                // Folds every later group into group 0 in place, so each group must already be in
                // OID order; a vlan read from one file skips this loop.
                for (Integer pos = 1; pos <= oidGroups.get(vlan).size() - 1; pos++) {
                    mergeSorted(oidGroups.get(vlan).get(0), oidGroups.get(vlan).get(pos));
                }
                // sortedOids holds the same list object as group 0, not a copy.
                sortedOids.put(vlan, oidGroups.get(vlan).get(0));
                // create the index
                if (!indexes.containsKey(vlan)) {
                    indexes.put(vlan, new HashMap<String, Integer>());
                }
                HashMap<String, Integer> index = indexes.get(vlan);
                // For a duplicated OID the later position wins.
                for (Integer i = 0; i < sortedOids.get(vlan).size(); i++) {
                    index.put(sortedOids.get(vlan).get(i), i);
                }
            }


            // print out all the values to check if the insertion preserved order
            for (Integer vlan : sortedOids.keySet()) {
                for (String oid: sortedOids.get(vlan)) {
                    System.out.println(oid+"="+values.get(vlan).get(oid));
                }
            }

            udpTransport.listen();
            // sleep;
            Thread.sleep(1000000000);
        } catch (Throwable t) {
            // Rethrows any failure, checked or not, unwrapped, so main's catch prints the original
            // exception.
            throw sneakyThrow(t);
        }
    }
    
    /**
     * optimized merging of 2 groups of sorted results, inserts all in the right
     * position
     * 
     * @param source
     * @param target 
     */
    public void mergeSorted(ArrayList<String> source, ArrayList<String> target) {
        // pos marks the next target OID still to place; each target OID goes into source just
        // before the first source OID that should follow it. target must not be empty. Example:
        // source [1.3.6.1.2, 1.3.6.1.4] with target [1.3.6.1.3] gives [1.3.6.1.2, 1.3.6.1.3,
        // 1.3.6.1.4].
        Integer pos = 0;
        String str = target.get(pos);
        OID targetOid = new OID(str);
        for (Integer i = 0; i < source.size(); i++) {
            Boolean inserted = false;
            String source_str = source.get(i);
            OID sourceOid = new OID(source_str);
            // A target OID equal to the current source OID is skipped rather than inserted, so no
            // duplicate is added.
            if (sourceOid.getValue().length == targetOid.getValue().length) {
                Integer probe = sourceOid.leftMostCompare(sourceOid.getValue().length,
                        targetOid);
                if (probe == 0) {
                    pos++;
                    if (pos >= target.size()) {
                        break;
                    }
                    str = target.get(pos);
                    targetOid = new OID(str);
                    continue;
                }
            }

            if (sourceOid.getValue().length <= targetOid.getValue().length) {
                Integer probe = sourceOid.leftMostCompare(sourceOid.getValue().length,
                        targetOid);
                if (probe > 0) {
                    source.add(i, str);
                    inserted = true;
                }
            }
            else {
                // Compares over the target length: the target sorts first when it is smaller or is
                // a prefix of source.
                Integer probe = targetOid.leftMostCompare(targetOid.getValue().length,
                        sourceOid);
                if (probe <= 0) {
                    source.add(i, str);
                    inserted = true;
                }
            }
            // After an insertion, slot i holds the target OID and the source OID has moved to i+1.
            // i-- rechecks slot i against the next target before reaching the moved OID.
            if (inserted) {
                pos++;
                if (pos >= target.size()) {
                    break;
                }
                str = target.get(pos);
                targetOid = new OID(str);
                i--;
            }
        }
        // the target oids after the last source oid go at the end
        source.addAll(target.subList(pos, target.size()));
    }


    /**
     * insert a single OID into a sorted arraylist
     * 
     * @param str
     * @param sortedList 
     */
    public void insertSorted(String str, ArrayList<String> sortedList) {
        // Inserts before the first entry that should not precede str, so an equal OID goes in
        // front and duplicates are kept. Example: 1.3.6.1.3 into [1.3.6.1.2, 1.3.6.1.4] lands at
        // index 1.
        OID newOid = new OID(str);
        Boolean inserted = false;
        for (int i = 0; i < sortedList.size(); i++) {
            OID nextOid = new OID(sortedList.get(i));
            // Same rule as mergeSorted: compare over the shorter OID's length, and a prefix sorts
            // before its extensions.
            if (newOid.getValue().length <= nextOid.getValue().length) {
                Integer oidPos = newOid.leftMostCompare(newOid.getValue().length,
                        nextOid);
                if (oidPos <= 0) {
                    sortedList.add(i, str);
                    inserted = true;
                    break;
                }
            } else {

                Integer oidPos = nextOid.leftMostCompare(nextOid.getValue().length,
                        newOid);
                if (oidPos > 0) {
                    sortedList.add(i, str);
                    inserted = true;
                    break;
                }
            }
        }
        if (!inserted) {
            sortedList.add(str);
        }
    }

    /**
     * insert a sorted list of oids into an arraylist
     *
     * @param strAll
     * @param sortedList
     * @return
     */
    public ArrayList<String> insertAllSorted(String[] strAll, ArrayList<String> sortedList) {
        // Runs the insertSorted scan for each string, so strAll need not be ordered; the given
        // list is changed in place and also returned.
        for (String str: strAll) {
            Boolean inserted = false;
            OID newOid = new OID(str);
            for (int i = 0; i < sortedList.size(); i++) {
                OID nextOid = new OID(sortedList.get(i));
                if (newOid.getValue().length <= nextOid.getValue().length) {
                    Integer oidPos = newOid.leftMostCompare(newOid.getValue().length,
                            nextOid);
                    if (oidPos <= 0) {
                        sortedList.add(i, str);
                        inserted = true;
                        break;
                    }
                } else {

                    Integer oidPos = nextOid.leftMostCompare(nextOid.getValue().length,
                            newOid);
                    if (oidPos > 0) {
                        sortedList.add(i, str);
                        inserted = true;
                        break;
                    }
                }
            }
            if (!inserted) {
                sortedList.add(str);
            }
        }
        return sortedList;
    }


    @Override
    public synchronized void processPdu(CommandResponderEvent event) {
        // Being synchronized, requests are handled one at a time; the request PDU is edited in
        // place and sent back as the response.
        PDU pdu = event.getPDU();
        if (pdu != null) {
            // Any binding that cannot be answered clears this, which turns the whole reply into
            // noSuchName.
            Boolean bAnySuccess = true;
            peerAddress = event.getPeerAddress().toString();

            // For community requests the security name is the community string: 'public@20'
            // selects vlan 20, and plain 'public' keeps vlan 0.
            String vlanInfo = new String(event.getSecurityName());
            Integer vlan = 0;
            String[] aVlan = vlanInfo.split("@", 2);
            // a request with another community gets no answer
            if (!aVlan[0].equals(community)) {
                return;
            }
            // A non-numeric vlan after '@' leaves vlan 0.
            if (aVlan.length == 2) {
                try {
                    vlan = Integer.parseInt(aVlan[1]);
                }
                catch (Exception ex) {}
            }

            for (VariableBinding variableBinding : pdu.getVariableBindings()) {
                String strRequest = variableBinding.getOid().toString();
                String strReply = "";
                Variable value = null;

                // woot - one get request
                if (pdu.getType() == PDU.GET) {

                    Boolean success = true;

                    strReply = strRequest;
                    System.out.println("GET:"+strRequest+" vlan:"+vlan);

                    // if the string ends in .0 and has a type, the string should
                    // have matched
                    HashMap<String, String> vlanTypes = types.get(vlan);
                    // Tries the OID as sent, then with '.0' added, so 1.3.6.1.2.1.1.5 is answered
                    // from a stored 1.3.6.1.2.1.1.5.0.
                    if (vlanTypes == null || !vlanTypes.containsKey(strReply)) {
                        strReply += ".0";
                        if (vlanTypes == null || !vlanTypes.containsKey(strReply)) {
                            // did not find .0 - fail
                            success = false;
                        }
                    }

                    // Only the value is replaced; the binding keeps the OID the client sent.
                    if (success) {
                        String data = values.get(vlan).get(strReply);
                        value = SNMPHandler.toVariable(types.get(vlan).get(
                        strReply), data);
                        System.out.println("GET:Value:"+data);
                        variableBinding.setVariable(value);
                    }
                    else {
                        bAnySuccess = false;
                    }
                }
                // Other PDU types leave the bindings untouched and get a noError reply.
                if (pdu.getType() == PDU.GETNEXT) {
                    Integer index = -1;
                    System.out.println("GETNEXT:request:"+strRequest+" vlan:"+vlan);
                    // get the next oid
                    if (sortedOids.containsKey(vlan) && types.containsKey(vlan)
                            && values.containsKey(vlan)) {
                        index = findNextIndex(vlan, sortedOids.get(vlan), strRequest);
                    }

                    // After the last OID, findNextIndex returns size(), so the end of a walk also
                    // fails here.
                    if (index != -1 && index < sortedOids.get(vlan).size()) {
                        strReply = sortedOids.get(vlan).get(index);
                        OID nextOid = new OID(strReply);
                        String data = values.get(vlan).get(strReply);
                        value = SNMPHandler.toVariable(types.get(vlan).get(
                                strReply), data);
                        variableBinding.setOid(nextOid);
                        variableBinding.setVariable(value);
                        System.out.println("GETNEXT:reply:::"+nextOid.toString()+" vlan:"+vlan+" value:"+data);
                    }
                    else {
                        bAnySuccess = false;
                    }
                }
            }
            StatusInformation statusInformation = new StatusInformation();
            StateReference ref = event.getStateReference();
            try {
                pdu.setType(PDU.RESPONSE);
                if (!bAnySuccess) {
                    pdu.setErrorIndex(1);
                    pdu.setErrorStatus(PDU.noSuchName);
                }
                else {
                    pdu.setErrorIndex(0);
                    pdu.setErrorStatus(PDU.noError);
                }
                // Replies with the request's security settings and state reference; a send failure
                // is only printed.
                event.getMessageDispatcher().returnResponsePdu(event.
                        getMessageProcessingModel(),
                        event.getSecurityModel(),
                        event.getSecurityName(), event.getSecurityLevel(),
                        pdu,
                        event.getMaxSizeResponsePDU(), ref,
                        statusInformation);
            } catch (MessageException me) {
                System.out.println(me.getMessage());
            }
        }
    }


    public Integer findNextIndex(Integer vlan, ArrayList<String> data, String needle) {

        // An OID stored exactly yields its index plus one. Otherwise the result is the first entry
        // lying under needle, e.g. 1.3.6.1.2.1 gives the first 1.3.6.1.2.1.x entry. It is -1 when
        // the vlan has no index or no entry starts with needle.
        OID parsedNeedle = new OID(needle);
        Integer pos = -1;

        HashMap<String, Integer> vlanIndex = indexes.get(vlan);
        if (vlanIndex == null || data == null) {
            return pos;
        }

        if (!vlanIndex.containsKey(needle)) {
            // Linear scan; since data is ordered, the first match is the smallest OID under
            // needle.
            for (Integer i = 0; i < data.size(); i++) {
                String str = data.get(i);
                OID oid = new OID(str);
                if (oid.startsWith(parsedNeedle)) {
                    return i;
                }
            }
            return pos;
        }
        else {
            pos = vlanIndex.get(needle);
            pos++;
        }
        return pos;
    }

    public static void main(String[] args) {
        // Expects the port, the community and then 'vlan file' pairs, e.g. '161 public 0 walk0.txt
        // 20 walk20.txt'.
        if (args.length < 4 || args.length % 2 != 0) {
            System.out.println(
                    "snmpagent Format:snmpagent nPort strCommunity vlanid strSNMPWalkFilePath [vlanid strSNMPWalkFilePath]");
        }
        else {
            try {
                java.lang.Integer port = java.lang.Integer.parseInt(args[0]);
                String community = args[1];
                HashMap<Integer, HashMap<String, Integer>> vlanFiles = new HashMap<Integer, HashMap<String, Integer>>();
                // Pairs that share a vlan number merge their files into that vlan's data; the
                // value 1 is never read.
                for (Integer i = 2; i < args.length; i += 2) {
                    Integer vlan = java.lang.Integer.parseInt(args[i]);
                    String file = args[i + 1];
                    if (!vlanFiles.containsKey(vlan)) {
                        vlanFiles.put(vlan, new HashMap<String, Integer>());
                    }
                    vlanFiles.get(vlan).put(file,1);
                    System.out.println("reading file - vlan:"+vlan+" file:"+file);
                }
                SNMPAgent snmpAgent = new SNMPAgent(port, community, vlanFiles);
                snmpAgent.start();
                System.out.println("Starting agent on port:" + port);
            } catch (Throwable t) {
                t.printStackTrace(System.err);
            }
        }
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so the throwable leaves unchanged. The RuntimeException
        // return type is never produced and lets callers write 'throw sneakyThrow(t)'.
        throw (T) thrown;
    }
}
