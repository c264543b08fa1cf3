/*
 * Builds links between pairs of sibling symbols under the parent generator's current symbol. The
 * two ends come from the child generators named by fromSymbolGeneratorName and
 * toSymbolGeneratorName. processValues resolves each name to a child generator uuid, queries that
 * generator's symbols under the parent symbol, and links every from-symbol to every to-symbol,
 * skipping self-pairs and repeats. When directional is 0, a reversed pair also counts as a repeat.
 * Each link is restored and resolved with its own name, and children are generated once after all
 * pairs are done.
 */
package com.rj.common.mapping.generator;

import com.brirevex.Link;
import com.brirevex.ParameterMaps;
import com.brirevex.StringUtils;
import com.rj.common.xmlparser.XmlElement;

import java.util.HashMap;
import java.util.UUID;
import java.util.logging.Logger;

public class SymbolPairGenerator extends DirectionalGenerator {
    /**
     * Names of the generators whose symbols form the two link ends; they go through the same save,
     * resolve and restore cycle as the base settings.
     */
    String fromSymbolGeneratorName ;
    String toSymbolGeneratorName ;
    public SymbolPairGenerator(ViewMapper context) {
        super(context);
    }

    @Override
    public void load(XmlElement node) {
        super.load(node);
        fromSymbolGeneratorName =node.toDocument(context.document).getValue("strFromSymbolGeneratorName", "");
        toSymbolGeneratorName =node.toDocument(context.document).getValue("strToSymbolGeneratorName", "");
    }

    @Override
    public void applyFields(Boolean save, Logger jobLog, String tempDir) {
        super.applyFields(save,jobLog,tempDir);

        if (save) {
            savedValues.put("m_strFromSymbolGeneratorName".toUpperCase(),fromSymbolGeneratorName);
        }
        fromSymbolGeneratorName =  ParameterMaps.resolveParameter(values,null, fromSymbolGeneratorName,jobLog,tempDir);

        if (save) {
            savedValues.put("m_strToSymbolGeneratorName".toUpperCase(),toSymbolGeneratorName);
        }
        toSymbolGeneratorName = ParameterMaps.resolveParameter(values,null, toSymbolGeneratorName,jobLog,tempDir);
    }
    @Override
    public void restoreFields() {
        super.restoreFields();

        fromSymbolGeneratorName = savedValues.get("m_strFromSymbolGeneratorName".toUpperCase());
        toSymbolGeneratorName = savedValues.get("m_strToSymbolGeneratorName".toUpperCase());
    }

    @Override
    public void processValues(HashMap<String, String> symbols, Logger jobLog, String tempDir) {
        String parentSymbolUuid = null;

        BaseSymbolGenerator parentGenerator =context.generatorsByUuid.get(parentUuid.toUpperCase());
        // A parent entry that is this generator itself is ignored, so no parent symbol uuid is
        // taken from it.
        if ( parentGenerator != null && parentGenerator.uuid.compareTo(this.uuid) !=0 ) {
            if (parentGenerator.symbol != null ) {
                parentSymbolUuid = parentGenerator.symbol.uuid;
            }
        }

        // Links are built only when both names are set and the parent has a current symbol;
        // otherwise the method goes straight to generating children.
        if (fromSymbolGeneratorName != null && toSymbolGeneratorName != null && parentSymbolUuid != null) {

            String fromid = findChildUuid(parentGenerator,fromSymbolGeneratorName);
            String toid = findChildUuid(parentGenerator,toSymbolGeneratorName);
            if (fromid != null && toid != null) {
                HashMap<String,String> fromIds = new HashMap<>();
                // The keys of the returned maps are child symbol uuids used as link ends, and the
                // values are the display text used to build link names.
                fromIds = queryChildSymbols(fromIds,parentSymbolUuid,fromid,"Symbol");
                HashMap<String,String> toIds = new HashMap<>();
                toIds = queryChildSymbols(toIds,parentSymbolUuid,toid,"Symbol");

                // Records each created pair as an upper-cased "FROM:TO" key, so repeats are
                // detected without regard to case.
                HashMap<String,Integer> pairs = new HashMap<>();

                for (String childFromId : fromIds.keySet()) {
                    for (String childToId : toIds.keySet()) {
                        Boolean createLink = true;

                        // Directed names join the ends with "->". For example, ends named x and y
                        // give "x->y", and the reverse pair gets its own link, "y->x".
                        String childname = fromIds.get(childFromId) + "->" + toIds.get(childToId);
                        if (pairs.containsKey((childFromId + ":" + childToId).toUpperCase())) {
                            createLink = false;
                        }

                        // undirected links use "--" and skip a pair whose reverse already exists
                        if (createLink && directional==0) {
                            childname = fromIds.get(childFromId) + "--" + toIds.get(childToId);
                            if (pairs.containsKey((childToId + ":" + childFromId).toUpperCase())) {
                                createLink = false;
                            }
                        }

                        // A symbol is never linked to itself, with uuids compared without regard
                        // to case.
                        if (childFromId.compareToIgnoreCase(childToId) == 0) {
                            createLink = false;
                        }


                        if (createLink) {
                            pairs.put((childFromId + ":" + childToId).toUpperCase(),1);

                            // The result is cast to Link, and an existing link under the same
                            // parent, generator and name is reused with its uuid.
                            Link link = (Link)context.mapJob.findSymbol(parentSymbolUuid,uuid,childname);
                            String linkUUID = null;
                            if (link == null) {
                                link = new Link(context.mapJob);
                                linkUUID  = UUID.randomUUID().toString();
                            } else {
                                linkUUID = link.uuid;
                            }


                            // Restoring before resolving makes each link's settings resolve from
                            // the template text with this link's name in values.
                            values.put("strName",childname);
                            restoreFields();
                            applyFields(false,jobLog,tempDir);
                            link.saveChanges(linkUUID,
                                    parentSymbolUuid,
                                    context.rootGenerator.uuid,
                                    uuid,
                                    childname,
                                    symbolType,
                                    symbolSubType,
                                    description,
                                    label,
                                    state,
                                    iconName,
                                    backgroundImage,
                                    layout,
                                    userData,
                                    childFromId,
                                    childToId,
                                    directional,
                                    colorSource );

                            // After the loops, symbol holds the last link created, or whatever it
                            // held before if no link was made.
                            symbol = link;
                            addSymbolToMap(symbols,link);
                        }
                    }
                }
            }
        }
        // Runs even when no link was built.
        generateChildren(jobLog,tempDir);
    }

    @Override
    public String toXml() {
        StringBuilder data = new StringBuilder();

        data.append("\t<SymbolGenerator>\n");
        data.append(super.toXml());

        data.append("\t\t<strFromSymbolGeneratorName>" + StringUtils.escapeXml(fromSymbolGeneratorName) + "</strFromSymbolGeneratorName>\n");
        data.append("\t\t<strToSymbolGeneratorName>" + StringUtils.escapeXml(toSymbolGeneratorName) + "</strToSymbolGeneratorName>\n");

        data.append("\t</SymbolGenerator>\n");
        return data.toString();
    }

    /**
     * Reads the two names from upper-cased keys; an absent key leaves a name null, which later
     * disables link creation.
     */
    @Override
    public void loadFromMap(HashMap<String, String> values) {
        super.loadFromMap(values);

        fromSymbolGeneratorName = values.get("strFromSymbolGeneratorName".toUpperCase());
        toSymbolGeneratorName = values.get("strToSymbolGeneratorName".toUpperCase());
    }

    @Override
    public HashMap<String, String> toMap() {
        HashMap<String,String> map = null;
        map = super.toMap();

        map.put("strFromSymbolGeneratorName".toUpperCase(),fromSymbolGeneratorName);
        map.put("strToSymbolGeneratorName".toUpperCase(),toSymbolGeneratorName);

        return map;
    }

    /**
     * Copies through a toMap/loadFromMap round trip; the copy shares the same context.
     */
    @Override
    public BaseSymbolGenerator duplicate() {
        SymbolPairGenerator newgen = new SymbolPairGenerator(context);
        newgen.loadFromMap(this.toMap());
        return newgen;
    }
}
