/*
 * Mutable from/to date pair that the queries use for time-frame filters.
 */
package com.dranero.dtr.client.lib.deltavlib.xcm;

import java.util.Date;

public interface IDateRange{

	void setFrom(Date aDateFrom);

	void setTo(Date aDateTo);

	Date getFrom();

	Date getTo();

}
