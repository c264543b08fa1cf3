package com.rj.discovery;

import com.rj.common.xmlparser.Document;

/**
 * Field "IsTelnetSSHResponding": the TelnetSSH session without the script. It only connects to the
 * host (over SSH it also logs in) and then gives "user," (the password left out); a host that does
 * not answer gives an empty value (see TelnetSshDiscovery.runSshCommands and runTelnetCommands).
 */
public class IsTelnetSshRespondingFieldItem extends TelnetSshDiscovery {

	public IsTelnetSshRespondingFieldItem(DiscoveryItem discoveryItem){
		super(discoveryItem);
		method="IsTelnetSSHResponding";
	}

	public IsTelnetSshRespondingFieldItem(Document document,DiscoveryItem discoveryItem){
		super(document,discoveryItem);
		method="IsTelnetSSHResponding";
	}

	@Override
	public DiscoveryFieldItem copy(){
		IsTelnetSshRespondingFieldItem item=new IsTelnetSshRespondingFieldItem(discoveryItem);
		item.updateFromMap(toMap(),false);
		return item;
	}
}
