package com.fenrinex.bamboo.plugins.repository.accurev;

import com.atlassian.bamboo.commit.CommitFileImpl;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class VersionsDifferenceFilter implements ChangeFilter {

    private final static Logger log = Logger.getLogger(VersionsDifferenceFilter.class);

	private boolean verbose = false;

	public String getSubDirPath() {
		return subDirPath;
	}

	private String subDirPath = null;

    // recognized transaction types
    private static final Set<String> TRANSACTION_TYPES = new HashSet<String>();

    static {
        TRANSACTION_TYPES.add("add");
        TRANSACTION_TYPES.add("chstream");
        TRANSACTION_TYPES.add("co");
        TRANSACTION_TYPES.add("defcomp");
        TRANSACTION_TYPES.add("defunct");
        TRANSACTION_TYPES.add("keep");
        TRANSACTION_TYPES.add("mkstream");
        TRANSACTION_TYPES.add("move");
        TRANSACTION_TYPES.add("promote");
        TRANSACTION_TYPES.add("purge");
    }

    private HashSet<String> exclruleDirectories = null;
    private HashSet<String> inclruleDirectories = null;

    public HashSet<String> getExcludeRules() {
        return exclruleDirectories;
    }

    public HashSet<String> getIncludeRules() {
        return inclruleDirectories;
    }

    VersionsDifferenceFilter(String populateSubDirectoryPath) {
		this.subDirPath = populateSubDirectoryPath;
	}

    void setVerbosity(boolean verbose) {
        this.verbose = verbose;
    }

	@Override
    public boolean isRelevant(@NotNull Node transaction) {

        NamedNodeMap attributes = transaction.getAttributes();

        // Transactions whose type is outside TRANSACTION_TYPES are never relevant.
        String type = AccuRevUtils.getAttributeValue(attributes, "type");

        boolean relevant = false;
        // it is a recognized transaction type...
        if (isTransactionTypeRelevant(type)) {

            // get the transaction time
            int time = Integer.parseInt(AccuRevUtils.getAttributeValue(attributes, "time"));

            // TODO: Remove
            StringBuffer messageToLog = new StringBuffer(64);
            messageToLog.append("isRelevant(): type = ")
                    .append(type).append(", time = ")
                    .append(AccuRevUtils.getTimeSpec(time));
            debug(messageToLog.toString());

            // loop through all transaction elements
            NodeList transactionParameters = transaction.getChildNodes();
            if (transactionParameters.getLength() > 0) {
                for (int j=0; j < transactionParameters.getLength(); j++) {
                    Node node = transactionParameters.item(j);
                    if (StringUtils.equals(node.getNodeName(), "version")) {
                        // retrieve the path of the version element
                        String path = AccuRevUtils.getAttributeValue(node.getAttributes(), "path", "");
                        // TODO: Remove
                        debug("isRelevant(): processing element = \"" + path);
                        // Include and exclude rules apply only after computeRules has run; until
                        // then every version element goes straight to the sub-directory check.
                        if (exclruleDirectories != null) {
                            if (isTransactionOnNotIncludedFolder(path)) {
                                continue;
                            }
                        }
                        if (transactionPathIsMatchingSubDirectoryList(path, true)) {
                            relevant = true;
                            // One matching version makes the whole transaction relevant.
                            break;
                        }
                    }
                }
            }
            // transaction with no sub-elements
            else {
                // Any child node, including whitespace text, sends the transaction through the
                // loop, so this branch applies only to a transaction element with no children at
                // all.
                relevant = true;
            }
        }
        debug("isRelevant(): relevant = " + (relevant ? "yes" : "no"));
        return relevant;
    }

	/**
	 * subDirPath is a comma-separated list with each entry trimmed; null or blank accepts every
	 * path. Without the root prefix any substring match counts.
	 */
	private boolean transactionPathIsMatchingSubDirectoryList(String path, boolean prependRootDelim) {
		//if not sub-directory path defined then it's relevant
		if (subDirPath == null || "".equalsIgnoreCase(subDirPath.trim())) {
			return true;
        } else {
            StringTokenizer st = new StringTokenizer(subDirPath, ",");
            String pathToCheckAgainst = null;
            while (st.hasMoreTokens()) {
            	pathToCheckAgainst = st.nextToken();
                if (prependRootDelim) {
                	// Matches only right after the "/./" root prefix: token "src" matches
                	// "/./src/Main.java" but not "/./lib/src/x".
                	if (path.contains("/./"+pathToCheckAgainst.trim())) 
                		return true; 
                } else {
                    if (path.contains(pathToCheckAgainst.trim())) {
                    	return true;
                    }
                }
            }
        }
        return false;

    }


    private boolean isTransactionTypeRelevant(String type) {
        return TRANSACTION_TYPES.contains(type);
    }

    private void debug(@NotNull String s) {
        // Verbose mode raises these messages to info so they show without debug logging enabled.
        if (this.verbose) {
            log.info(s);
        } else {
            log.debug(s);
        }
    }

    /**
     * From the xml representation, will take all "element" tags and separate them inside 2 sets
     * 1 for include paths, another for exclude paths
     * @param rules the xml representation of the rules
     */
    public void computeRules(Document rules) {
        // Rules accumulate across calls; an earlier rule set is merged with the new one, not
        // replaced.
        if (exclruleDirectories == null) {
            exclruleDirectories = new HashSet<String>();
        }
        if (inclruleDirectories == null) {
            inclruleDirectories = new HashSet<String>();
        }
        NodeList nodeRules = rules.getElementsByTagName("element");
        for (int i = 0; i < nodeRules.getLength(); i++) {
            NamedNodeMap nodeMap = nodeRules.item(i).getAttributes();
            addRuleToSpecificSet(nodeMap);
        }
    }


    /**
     * From the node element, will separate its content into include or exclude containers
     * @param nodeMap the node containing information about include / exclude paths
     */
	private void addRuleToSpecificSet(NamedNodeMap nodeMap) {
        String kindOfRule = AccuRevUtils.getAttributeValue(nodeMap, "kind");
        // Elements whose kind is neither "excl" nor "incl" are ignored; duplicate locations
        // collapse in the set.
        if ("excl".equals(kindOfRule)){
            String location = AccuRevUtils.getAttributeValue(nodeMap, "location");
            exclruleDirectories.add(location);
        }
        else if ("incl".equals(kindOfRule)) {
            String location = AccuRevUtils.getAttributeValue(nodeMap, "location");
            inclruleDirectories.add(location);
        }
    }

    /**
     * Will analyse the path for comparing it with the include and exclude sets
     * @param path the path the analyse
     * @return false if the path matches an include rule that is not overridden by an exclude rule; true otherwise
     */
    //TODO : have a better method ..... overcomplicated and not readable
	private boolean isTransactionOnNotIncludedFolder(String path) {
		// Starts as "not included", so a null path, or a path matching no include rule, makes
		// isRelevant skip that version. With an empty include set every version is skipped once
		// rules are computed.
		boolean transactionNotOnIncludedFolder = true;
		if(path==null){
			return transactionNotOnIncludedFolder;
		}
		// If Transaction path matches an inclusion rule, value is set to False
		for (String inclRule : inclruleDirectories) {
			if (path.contains(inclRule)) {
				transactionNotOnIncludedFolder = false;
				debug("Transaction Path ["+path+"] matches this include-Rule ["+inclRule+"]");
				break;
			}
		}
		
		// Path matched an include rule: check whether a matching exclude rule overrides it.
		// If Excl rule and Incl rule share same parent path, then Incl should take precedence over Excl
		if (!transactionNotOnIncludedFolder) {  //transactionNotOnIncludedFolder must be equal to FALSE
			
			for (String exclRule : exclruleDirectories) {
				
				if (path.contains(exclRule)) {
					
					//In case inclruleDirectories is empty, don't waste time trying to compare strings
					if(inclruleDirectories.isEmpty())
						transactionNotOnIncludedFolder = true;
					else{
						// An include rule keeps the path only if it matches and contains the
						// exclude text, e.g. include "src/core" over exclude "src".
						transactionNotOnIncludedFolder = true;
						for (String inclRule : inclruleDirectories) {
							if (path.contains(inclRule) && inclRule.contains(exclRule)){ //we know path contains exclRule already since fourth line of for-each loop
								transactionNotOnIncludedFolder=false;
								break;
							}
						}
						
					}
					// An exclude rule that no include rule overrides decides, whatever the order.
					if (transactionNotOnIncludedFolder)
						break;
				}
			}
		}
        return  transactionNotOnIncludedFolder;
    }


	@Override
	public void filterNonRelevant(Map<String, CommitFileImpl> changes) {
		// Removal goes through the iterator so the map can be changed while it is being walked.
		Iterator<Map.Entry<String, CommitFileImpl>> it = changes.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, CommitFileImpl> pairs = it.next();
			// Commit file names are matched without the root prefix, so a sub-directory token may
			// match anywhere in the name.
			if (!transactionPathIsMatchingSubDirectoryList( pairs.getValue().getName() ,false)) {
				debug("filterNonRelevant map - (Removing: "+pairs.getKey()+")");
				it.remove(); // Removed non relevant path from list of changes
			}
		}

	}
}
