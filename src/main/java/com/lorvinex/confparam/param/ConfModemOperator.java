/*
 * Appends a network technology tag to the operator text from the base toString, so "name|7"
 * becomes "name (4G)". The text is split at the first "|" only, so the code is everything after
 * it; codes such as "1" that have no case leave just the name. Text without "|" is returned
 * unchanged.
 */
package com.lorvinex.confparam.param;

import com.lorvinex.confparam.ConfId;

import java.util.regex.Pattern;

public class ConfModemOperator extends ConfParam {
	public ConfModemOperator(int no, int type) {
		super(ConfId.CONFID_MODEM_OPERATOR, no, type);
	}

	@Override
	public String toString() {
		String confString = super.toString();

		if (confString.contains("|")) {
			String[] parts = confString.split(Pattern.quote("|"), 2);
			String network = "";
			switch (parts[1]) {
				case "0":
					network = " (2G)";
					break;
				case "2":
					network = " (3G)";
					break;
				case "3":
					network = " (EDGE)";
					break;
				case "4":
				case "5":
				case "6":
					network = " (3.5G)";
					break;
				case "7":
					network = " (4G)";
					break;
			}

			confString = String.format("%s%s", parts[0], network);
		}

		return confString;
	}
}
